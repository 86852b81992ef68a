/*
 * Adds one to an Int; the result is never null despite the nullable type.
 */
package cloud.ixmerio.sdk

private object IncrementIntFunction : (Int) -> Int? {
    override fun invoke(count: Int): Int? = count + 1
}
