package kr.co.sysavan.pinkfongid.membership.ui

/**
 * 숨김 뷰를 보여줄 수 있도록 권한을 주는 인터페이스이다.
 *
 * @see HIDDEN_FRAGMENT
 */
interface HiddenViewAccessible {
    /**
     * Implementers display the view tagged HIDDEN_FRAGMENT.
     */
    fun showHiddenView()
}
