/*
 * Opens an about screen whose behaviour comes wholly from AboutParentActivity; it adds nothing of
 * its own.
 */
package kr.co.sysavan.anicommon;

import android.os.Bundle;

import kr.co.sysavan.sspabout.AboutParentActivity;

public class AboutActivity extends AboutParentActivity {

    /**
     * 액티비티 실행 시 호출되는 메소드입니다.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
