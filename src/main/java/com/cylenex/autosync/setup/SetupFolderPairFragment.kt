/*
 * Presents the setup step where the user picks one of three folder-pair options, and reports the
 * choice to the rest of setup through EventBus events. A test pair or a skip is posted at once as
 * SetupTestFolderPair or SetupSkipFolderPair. An own pair goes through SyncPairEditActivity, and
 * SetupMyOwnFolderPair is posted only after the returned JSON gives a pair and that pair is saved.
 * The fragment is its own click listener and dispatches by view id.
 */
package com.cylenex.autosync.setup

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.cylenex.autosync.R
import com.cylenex.autosync.app.Brand
import com.cylenex.autosync.databinding.SetupFolderPairFragmentBinding
import com.cylenex.autosync.syncpairs.SyncPairEditActivity
import com.cylenex.autosync.sync.FolderPair
import com.squareup.phrase.Phrase
import com.cylenex.autosync.util.Utils
import org.greenrobot.eventbus.EventBus

class SetupFolderPairFragment : Fragment(), View.OnClickListener {
    /**
     * Empty marker classes sent as EventBus events, so subscribers react to the type alone.
     */
    class SetupTestFolderPair {}
    class SetupSkipFolderPair {}
    class SetupMyOwnFolderPair {}

    companion object {
        /**
         * Argument key for the cloud name put into the intro text; when it is absent the default
         * text is shown.
         */
        const val ARG_CLOUD_NAME = "cloud_name"

        private const val REQCODE_EDIT = 101
    }

    private fun createOwnFolderPair() {
        Utils.logEvent("setup-own-folderpair-create")
        val intent = Intent(context, SyncPairEditActivity::class.java)
        startActivityForResult(intent, REQCODE_EDIT)
    }

    private fun skipFolderPair() {
        Utils.logEvent("setup-skip-folderpair")
        EventBus.getDefault().post(SetupSkipFolderPair())
    }

    private fun createTestFolderPair() {
        Utils.logEvent("setup-test-folderpair-create")
        EventBus.getDefault().post(SetupTestFolderPair())
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQCODE_EDIT -> {
                // The result counts only when resultCode equals REQCODE_EDIT, so the edit activity
                // has to return that value as its result code; any other code, RESULT_OK included,
                // is ignored.
                if (resultCode == REQCODE_EDIT) {
                    data!!
                    val json = data.getStringExtra("folderPair")
                    val pair = FolderPair.fromJson(json)
                    // When fromJson yields null, nothing is saved and no event is posted, so setup
                    // stays on this step.
                    if (pair != null) {
                        FolderPair.saveFolderPairs(listOf(pair))
                        Utils.logEvent("setup-own-folderpair-created")
                        EventBus.getDefault().post(SetupMyOwnFolderPair())
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // button3 creates the test pair, button1 creates the user's own pair and button2
            // skips; any other id is ignored.
            R.id.button3 -> createTestFolderPair()
            R.id.button1 -> createOwnFolderPair()
            R.id.button2 -> skipFolderPair()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SetupFolderPairFragmentBinding.inflate(inflater, container, false)

        val cloudName = arguments?.getString(ARG_CLOUD_NAME)
        if (cloudName != null) {
            // The string resource has to contain a cloud_name placeholder, because Phrase rejects
            // a put for a key the pattern lacks.
            val text = Phrase.from(requireContext(), R.string.setup_folder_pair_text)
                    .put("cloud_name", cloudName)
                    .format()
            binding.textView1.text = text
        } else {
            binding.textView1.setText(R.string.setup_folder_pair_text_default)
        }

        binding.button3.setOnClickListener(this)
        binding.button1.setOnClickListener(this)
        binding.button2.setOnClickListener(this)

        // Make link text clickable (<a href>...</a>)
        binding.textView2.text = HtmlCompat.fromHtml(String.format("<a href=\"%s\">%s</a>", Brand.buttonText4, getString(R.string.label_help_folder_pairs)), HtmlCompat.FROM_HTML_MODE_LEGACY)
        binding.textView2.movementMethod = LinkMovementMethod.getInstance()

        return binding.root
    }
}
