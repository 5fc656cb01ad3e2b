/*
 * Orders camera sizes by ascending pixel area and breaks ties by width. Equal areas such as
 * 1200x900 and 900x1200 put the wider one after the other, and identical sizes compare as 0.
 */
package kr.co.sysavan.anicommon;

import android.hardware.Camera;

import java.util.Comparator;

final class SizeComparator<T> implements Comparator {

	public static final SizeComparator instance = new SizeComparator();

	public int compareSizes(Camera.Size left, Camera.Size right) {
		if ((left.width == right.width) && (left.height == right.height))
			return 0;
		int leftArea = left.width * left.height;
		int rightArea = right.width * right.height;
		if (leftArea < rightArea) {
			return -1;
		} else if (leftArea > rightArea) {
			return 1;
		} else {
			return ((left.width >= right.width) ? 1 : -1);
		}
	}
	@Override
	public int compare(Object a, Object b) {
		return compareSizes((Camera.Size)a, (Camera.Size)b);
	}

}
