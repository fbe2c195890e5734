package com.cylenex.autosync.app

/**
 * The Upgrade page of the tablet layout (MainActivity.setUpTabLayout); the list and purchase flow
 * are AbstractUpgradeFragment's.
 */
class UpgradeFragment : AbstractUpgradeFragment()
