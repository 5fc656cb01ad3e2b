package kr.co.sysavan.sscoupon;

/**
 * Told of the result of a "register" command; returning true means handled, and the view then
 * does not load next_url itself.
 */
public interface CouponCallback {
	public boolean onRegisterSuccess(SSCouponWebView view, CouponManager.Coupon coupon, String nextUrl);
	/**
	 * Returning false lets the view load nextUrl itself.
	 */
	public boolean onRegisterFail(SSCouponWebView view, String status, String nextUrl);
}
