package kr.co.sysavan.pinkfongid.membership.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelper
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.dialog.IMMERSIVE_FLAGS

/**
 * Hosts the membership store: the interactive or the pinkfongtv ProductFragment, as
 * MembershipManager.config.productServer says, and their shared view model. Started for a result
 * by Membership.openMembershipPage; finishing it returns to the caller.
 */
class MembershipActivity : AppCompatActivity() {

    /**
     * A getter that reads the config on every call; the factory, view model class and fragment all
     * depend on it agreeing for the activity's life.
     */
    private val isPtv get() = MembershipManager.config.productServer is Config.Server.Pinkfongtv

    /**
     * Built on first use and then kept, so the case handler chosen by isPtv stays fixed.
     */
    private val viewModelFactory by lazy {
        ProductViewModelFactory(
            Injector.provideProductUseCase(this),
            if (isPtv) PtvProductCaseHandler() else InteractiveProductCaseHandler()
        )
    }

    private lateinit var activityResultHelper: ActivityResultHelper

    /**
     * The fragments ask the activity's ViewModelProvider without a factory, so this one is used.
     */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory = viewModelFactory

    /**
     * Unchecked cast: either view model class is treated as ProductViewModel<Product>.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (MembershipManager.config.isScreenVertical) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // The same flags the dialogs apply, so the bars stay hidden throughout the store.
        window.decorView.systemUiVisibility = IMMERSIVE_FLAGS
        setContentView(R.layout.activity_membership)

        // The same key as the fragments' get(ProductViewModelImpl::class.java), so all share one.
        val viewModel = ViewModelProvider(this).get(
            if (isPtv) kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl::class.java
            else kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl::class.java
        ) as ProductViewModel<Product>

        // Messages, errors and both purchase dialogs all come from the one shared view model.
        ActivityLiveDataDelegate(MembershipActivityLiveDataHelperImpl(this, viewModel)).run {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }
        // Set in onCreate because onActivityResult uses it, and an unset lateinit would throw
        // there.
        activityResultHelper = ActivityResultHelperImpl(viewModel).apply { init(this@MembershipActivity) }

        val progressView = findViewById<View>(R.id.progress)
        viewModel.progress.observe(this) {
            progressView.visibility = if (it == true) View.VISIBLE else View.GONE
        }

        // Only on first creation; after recreation the fragment manager restores the fragment
        // under PRODUCT_FRAGMENT, and adding again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    if (isPtv) kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductFragment.createInstance()
                    else kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductFragment.createInstance(),
                    PRODUCT_FRAGMENT
                )
                .commit()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Sign-in results arrive here and go to the helper, which keeps the sku waiting to be
        // bought.
        activityResultHelper.performActivityResult(this, requestCode, resultCode, data)
    }
}
