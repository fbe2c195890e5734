package com.cylenex.autosync.app

import android.os.Bundle
import android.widget.FrameLayout
import com.cylenex.autosync.R

/**
 * Screen opened by Brand.startUpgradeActivity: the upgrade page (UpgradeFragment) on its own.
 */
class UpgradeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.upgradeContainer
        setContentView(container)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.upgradeContainer, UpgradeFragment())
                .commit()
        }
    }
}
