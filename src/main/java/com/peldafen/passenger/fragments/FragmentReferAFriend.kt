/*
 * Shows the current user's referral code with localized labels, and lets the user share an invite
 * message through the system share chooser. The code is read once when the fragment object is
 * constructed, and both the display and the share text use it. A floating button posts
 * DrawerEvent(true) to open the drawer.
 */
package com.peldafen.passenger.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.events.DrawerEvent
import org.greenrobot.eventbus.EventBus

class FragmentReferAFriend : BaseFragment() {

    /**
     * Evaluated at construction, not at view creation, so a later change to the current user's
     * code is not shown until a new instance is made.
     */
    private val referralCode = Backend.getDefault().userManager.currentUser.referralCode

    companion object {
        fun getInstance(): FragmentReferAFriend = FragmentReferAFriend()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_refer_a_friend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.e("TEST", "onViewCreated: $referralCode")
        requireView().findViewById<TextView>(R.id.refer_text).text = getString("referral_text")
        // Posts DrawerEvent(true) on the default EventBus, the same signal used by the promotions
        // screen's menu button.
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            EventBus.getDefault().post(DrawerEvent(true))
        }
        requireView().findViewById<TextView>(R.id.header).text = getString("invite_friends")
        requireView().findViewById<TextView>(R.id.referercode_text).text = getString(referralCode)
        requireView().findViewById<Button>(R.id.refer_button).text = getString("invite_friends")

        requireView().findViewById<Button>(R.id.refer_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val sendIntent: Intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // Every "{{code}}" placeholder in the localized template is replaced. For
                    // example, "Join with {{code}}" and code AB12 gives "Join with AB12".
                    putExtra(Intent.EXTRA_TEXT, getString("referral_link_text").replace("{{code}}", referralCode))
                }
                // Wrapping the intent in a chooser makes the user pick a target app each time,
                // with the "share_with" label as its title.
                val shareIntent = Intent.createChooser(sendIntent, getString("share_with"))
                startActivity(shareIntent)

            }
        })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
