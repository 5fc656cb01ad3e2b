package kr.co.sysavan.pinkfongid.membership.ui.dialog

/**
 * Common shape of the store's dialog factories: each shows one dialog from its own Params.
 */
internal interface DialogFactory<P : DialogFactory.Params> {

    /**
     * A marker type; each factory declares its own fields.
     */
    interface Params

    fun show(params: P)
}
