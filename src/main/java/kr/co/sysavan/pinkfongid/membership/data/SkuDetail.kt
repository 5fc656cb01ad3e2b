/*
 * Models in-app store product details as a sealed hierarchy with two subtypes, one for Google Play
 * and one for Amazon. Both subtypes share sku, price and type, so callers can read these through
 * the base type. Each subtype nests an enum of subscription periods whose getString builds a
 * period label from string resources and the given language code.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.getString

/**
 * Because the class is sealed, a when over SkuDetail can cover Google and Amazon exhaustively
 * without an else branch.
 */
sealed class SkuDetail {

    /**
     * Google Play(aos) 인앱결제 상품정보
     */
    data class Google(
        val description: String = "",
        val freeTrialPeriod: String? = null,
        val iconUrl: String? = null,
        val introductoryPrice: String? = null,
        val introductoryPriceAmountMicros: Long = 0,
        val introductoryPriceCycles: Int = 0,
        val introductoryPricePeriod: String? = null,
        val originalJson: String = "",
        val originalPrice: String = "",
        val originalPriceAmountMicros: Long = -1,
        override val price: String = "",
        val priceAmountMicros: Long = -1,
        val priceCurrencyCode: String = "",
        override val sku: String = "",
        val subscriptionPeriod: String? = null,
        val title: String = "",
        override val type: String = ""
    ) : SkuDetail() {

        /**
         * The constant names follow the ISO 8601 period form, such as P1M for one month.
         */
        enum class SubscriptionPeriod {
            P1W {   //1주일
                // The weekly period returns an empty label and does not read any resource.
                override fun getString(context: Context, language: String): String = ""
            },
            P1M {   //1개월
                override fun getString(context: Context, language: String): String = getString(context, R.string.membership_period_month)
            },
            P2M {   //2개월
                // With language "ko" this gives "2" followed by the month resource. Any other
                // language gives the month resource alone.
                override fun getString(context: Context, language: String): String = "${if (language == "ko") "2" else ""}${getString(context, R.string.membership_period_month)}"
            },
            P3M {   //3개월
                override fun getString(context: Context, language: String): String = "${if (language == "ko") "3" else ""}${getString(context, R.string.membership_period_month)}"
            },
            P6M {   //6개월
                override fun getString(context: Context, language: String): String = "${if (language == "ko") "6" else ""}${getString(context, R.string.membership_period_month)}"
            },
            P1Y {   //1개년
                override fun getString(context: Context, language: String): String = "${if (language == "ko") "1" else ""}${getString(context, R.string.membership_period_year)}"
            };

            /**
             * Each constant must override this, and it resolves text through the given Context.
             */
            abstract fun getString(context: Context, language: String): String
        }
    }

    /**
     * Amazon(fireos) 인앱결제 상품정보
     */
    data class Amazon(
        override val sku: String,
        override val price: String,
        override val type: String
    ) : SkuDetail() {

        /**
         * Each constant carries a lowercase period string, such as "1month", alongside its name.
         */
        enum class SubscriptionPeriod(val period: String) {
            P1M("1month") { //1개월
                override fun getString(context: Context, language: String): String = getString(context, R.string.membership_period_month)
            },
            P1Y("1year") {  //1개년
                override fun getString(context: Context, language: String): String = "${if(language == "ko") "1" else ""}${getString(context, R.string.membership_period_year)}"
            };

            abstract fun getString(context: Context, language: String): String
        }
    }

    /**
     * Google gives these properties empty-string defaults, while Amazon requires them in its
     * constructor.
     */
    abstract val sku: String
    abstract val price: String
    abstract val type: String
}
