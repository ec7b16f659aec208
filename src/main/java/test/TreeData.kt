/*
 * Holds one section: a group value, an open flag and its item list.
 */
package test

class TreeData<T, V> {
    var group: T? = null
    var isOpen: Boolean = false
    var items: ArrayList<V> = ArrayList()
}
