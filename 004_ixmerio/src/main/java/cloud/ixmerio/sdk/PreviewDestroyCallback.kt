/*
 * A callback that takes Unit and does nothing when invoked.
 */
package cloud.ixmerio.sdk

/**
 * 미리보기 종료 시 사용되는 빈 콜백
 */
private object PreviewDestroyCallback : (Unit) -> Unit {
    override fun invoke(p1: Unit) { }
}
