package kr.co.sysavan.sscoupon;

/**
 * Told of a "check_alreadyused" command; returning true means handled, and the view then loads
 * neither yesNextUrl nor noNextUrl.
 */
public interface CheckCallback {
	/**
	 * Returning false leaves the view to go on to one of the two URLs itself.
	 */
	public boolean onCheckAlreadyUsed(SSCouponWebView view, String couponCode, String itemId, String yesNextUrl, String noNextUrl);
}
