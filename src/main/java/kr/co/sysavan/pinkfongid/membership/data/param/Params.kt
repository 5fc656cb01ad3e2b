package kr.co.sysavan.pinkfongid.membership.data.param

/**
 * Base of the public parameter objects; each is made by its own Builder.
 */
abstract class Params {
    /**
     * T is the builder's own type.
     */
    abstract class Builder<T : Builder<T>> {
        /**
         * Declared to return Params; a subclass may narrow the return type to its own params.
         */
        abstract fun build(): Params
    }
}
