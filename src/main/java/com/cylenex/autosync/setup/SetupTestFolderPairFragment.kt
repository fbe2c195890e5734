/*
 * Creates a two-way test folder pair in the background as soon as the fragment attaches, then
 * hides layout1 and shows layout2 once the work ends. The worker builds the pair from the first
 * remote account, a remote folder named after Brand.buttonText2 and a matching folder under
 * external storage. It saves the pair and posts a sticky TestFolderPairCreatedEvent that carries
 * the pair, or null on failure. The fragment registers for that event in onCreateView and
 * unregisters in onDestroyView; the button posts SetupDone to finish setup.
 */
package com.cylenex.autosync.setup

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.cylenex.autosync.R
import com.cylenex.autosync.app.Brand
import com.cylenex.autosync.databinding.SetupTestFolderPairFragmentBinding
import com.cylenex.autosync.sync.FolderPair
import com.cylenex.autosync.sync.SyncMethod
import com.cylenex.autosync.sync.remote.RemoteAccount
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.util.AsyncExec
import com.cylenex.autosync.util.DocFile
import com.squareup.phrase.Phrase
import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

class SetupTestFolderPairFragment : Fragment() {
    /**
     * pair is null when creating the test pair threw.
     */
    class TestFolderPairCreatedEvent(val pair: FolderPair?)
    class SetupDone {}

    private lateinit var binding: SetupTestFolderPairFragmentBinding

    @Throws(RemoteException::class)
    private fun createTestFolderPair(): FolderPair {
        val remoteFolderPath = "/" + Brand.buttonText2

        // With no account this throws NullPointerException, which the catch in onAttach turns into
        // a null pair.
        val account = RemoteAccount.getFirstAccount()!!

        val connection = account.getConnection()

        // look up the remote folder, create it if missing
        var remoteFolder = connection.findEntry(remoteFolderPath)
        if (remoteFolder == null) {
            remoteFolder = connection.getEntry(remoteFolderPath)
        }

        // creates local folder
        val rootPath = Environment.getExternalStorageDirectory().path
        // For example, with buttonText2 "Name" and root /storage/emulated/0, the local folder is
        // /storage/emulated/0/Name, because File joins the parent and the slash-led child into one
        // path.
        val localFolder = File(rootPath, remoteFolderPath)
        if (!localFolder.exists()) {
            val df = DocFile(localFolder)
            df.mkdirs()
        }

        val folderPair = FolderPair(account)
        folderPair.localFolder = localFolder.path
        // Uses the entry's media path and falls back to the literal remote path when that path is
        // null.
        folderPair.remoteFolder = remoteFolder.getMediaPath() ?: remoteFolderPath
        folderPair.syncMethod = SyncMethod.TWO_WAY
        folderPair.isEnabled = true
        FolderPair.saveFolderPairs(listOf(folderPair))
        return folderPair
    }

    private fun postSetupDone() {
        EventBus.getDefault().post(SetupDone())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        Utils.logEvent("setup-test-folderpair-create")

        val fragment = this
        AsyncExec.execute {
            var pair: FolderPair? = null
            try {
                pair = fragment.createTestFolderPair()
                Utils.logEvent("setup-test-folderpair-created")
            } catch (e: Exception) {
                L.error("Failed to create test folder pair", e)
            }

            // Sticky, so the result still arrives when the job ends before onCreateView registers.
            EventBus.getDefault().postSticky(TestFolderPairCreatedEvent(pair))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onTestFolderPairCreated(event: TestFolderPairCreatedEvent) {
        // Removing the sticky event stops a later registration, such as a recreated view, from
        // replaying this result.
        EventBus.getDefault().removeStickyEvent(event)
        val pair = event.pair
        // On failure only the text changes; the layouts switch either way so the user can still
        // move on.
        if (pair == null) {
            // failed to create test folder pair
            binding.textView1.setText(R.string.setup_test_folder_pair_failed)
        }

        binding.layout1.visibility = View.GONE
        binding.layout2.visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SetupTestFolderPairFragmentBinding.inflate(inflater, container, false)

        val account = RemoteAccount.getFirstAccount()
        if (account != null) {
            val cloudName = account.getDefaultName()
            val text = Phrase.from(requireContext(), R.string.setup_test_folder_pair_text)
                    .put("cloud_name", cloudName)
                    .putOptional("test_folder_name", Brand.buttonText2)
                    .format()
            binding.textView1.text = text
        }

        val fragment = this
        binding.button.setOnClickListener({ v -> fragment.onSetupDoneClick(v) })

        // EventBus throws when the same subscriber registers twice, so a second registration is
        // reported to Crashlytics instead of crashing.
        if (EventBus.getDefault().isRegistered(this)) {
            Firebase.crashlytics.recordException(IllegalStateException("Can't register same object as EventBus subscriber twice"))
        } else {
            EventBus.getDefault().register(this)
        }

        return binding.root
    }

    private fun onSetupDoneClick(view: View) {
        postSetupDone()
    }

    override fun onDestroyView() {
        // This pairs with the registration in onCreateView. A sticky result posted after this
        // point waits until the next registration.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
