/*
 * Binds a list of ListItem entries to rows that show a round photo, a title and a subtitle, plus
 * either an add button or a checkbox. Rows are recycled through a ViewHolder stored in the row
 * tag. Add-button clicks go out through listener. Checkbox changes stay inside the adapter in
 * checkedStates, which callers can read to learn which selections the user changed.
 */
package com.syvabex.driverearnings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.syvabex.driverearnings.utils.GlideUtils
import com.syvabex.driverearnings.utils.ListItem

/**
 * Although typed as ArrayAdapter<String>, its own item storage is left empty; the count and every
 * row come from friends.
 */
class FriendAdapter(context: Context, friendList: List<ListItem>) :
    ArrayAdapter<String>(context, R.layout.friend_list_item) {

    var friends: List<ListItem> = friendList
        private set
    /**
     * Keyed by ListItem.id; updateFriends does not clear it, so an entry survives a list swap for
     * any id that stays in the new list.
     */
    val checkedStates = HashMap<String, Boolean>()

    var listener: OnFriendAddListener? = null

    interface OnFriendAddListener {

        fun onAddFriend(friend: ListItem)
    }

    fun updateFriends(friends: List<ListItem>) {
        this.friends = friends
        notifyDataSetChanged()
    }

    override fun getCount() = friends.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val friend = friends[position]
        val rowView: View
        if (convertView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.friend_list_item, parent, false)
            holder = ViewHolder(
                rowView.findViewById(R.id.friend_list_photo),
                rowView.findViewById(R.id.friend_list_name),
                rowView.findViewById(R.id.friend_list_email),
                rowView.findViewById(R.id.friend_list_checkbox),
                rowView.findViewById(R.id.friend_list_add)
            )
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as ViewHolder
            // A recycled row still carries the listener bound to its previous friend; clearing it
            // stops the isChecked assignment below from recording a change under the wrong id.
            holder.checkbox.setOnCheckedChangeListener(null)
        }
        GlideUtils.getRequestManager(context).loadString(friend.description)
            .placeholder(R.drawable.ic_person_placeholder).circleCrop().into(holder.photo)
        holder.name.text = friend.title
        holder.email.text = friend.subtitle
        // A null selected marks an entry that can be added rather than selected.
        if (friend.selected == null) {
            holder.checkbox.visibility = View.GONE
            holder.addButton.visibility = View.VISIBLE
            holder.addButton.setOnClickListener {
                listener?.onAddFriend(friend)
            }
        } else {
            holder.addButton.visibility = View.GONE
            holder.checkbox.visibility = View.VISIBLE
            holder.checkbox.isChecked =
                checkedStates[friend.id] ?: friend.selected
            // Only states that differ from the friend's stored selection are kept
            holder.checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (checkedStates.remove(friend.id) == null) {
                    checkedStates[friend.id] = isChecked
                }
            }
        }
        return rowView
    }

    private class ViewHolder(
        val photo: ImageView,
        val name: TextView,
        val email: TextView,
        val checkbox: CheckBox,
        val addButton: Button
    )
}
