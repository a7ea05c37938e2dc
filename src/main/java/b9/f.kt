package b9

object f {
    /**
     * The least element of list by comparator, null for an empty list.
     */
    fun <T> U(list: List<T>, comparator: Comparator<in T>): T? = list.minWithOrNull(comparator)
}
