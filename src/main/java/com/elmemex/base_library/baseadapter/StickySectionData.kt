/*
 * Holds one collapsible section: its group value, open flag and items.
 */
package com.elmemex.base_library.baseadapter

import java.util.ArrayList

class StickySectionData<T, V> {
    var isOpen = false
    var group: T? = null
    var items = ArrayList<V>()
}
