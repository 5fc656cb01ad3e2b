package kr.co.sysavan.sscoupon;

import java.util.ArrayList;

/**
 * The coupons registered in this run of the app, checked by code for "check_alreadyused".
 */
public class CouponManager {
	public static boolean debug = false;

	/**
	 * Kept only in memory, so it starts empty on each new process.
	 */
	private static ArrayList<Coupon> coupons = new ArrayList<Coupon>();

	public static class Coupon {
		public final String couponCode;
		public final String itemId;
		public final long timeMillis;

		public Coupon(String couponCode, String itemId, long timeMillis) {
			this.couponCode = couponCode;
			this.itemId = itemId;
			this.timeMillis = timeMillis;
		}
	}

	/**
	 * Duplicates are kept; hasCoupon only asks whether any match.
	 */
	public static synchronized void addCoupon(Coupon coupon) {
		coupons.add(coupon);
	}

	/**
	 * Exact, case-sensitive match on the code alone; itemId is not compared.
	 */
	public static synchronized boolean hasCoupon(String couponCode) {
		for(Coupon c : coupons) {
			if(c.couponCode.equals(couponCode)) {
				return true;
			}
		}
		return false;
	}
}
