package com.elmemex.ad.net

/**
 * 网络返回数据的基类
 */
open class BaseNetBean
