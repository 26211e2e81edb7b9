/*
 * Compound view that inflates view_person into itself and shows a user's name, id and picture. The
 * child views are found once in init, after which setLocalUser and setPicture can be called in any
 * order.
 */
package de.belsara.timeclock.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import de.belsara.timeclock.R
import de.belsara.timeclock.model.LocalUser

/**
 * JvmOverloads creates the one-, two- and three-argument constructors that XML inflation needs.
 */
class PersonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {

    private val imageView : ImageView
    private val nameView : TextView
    private val idView : TextView

    init {
        val inflater : LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With this as the root, the layout is attached to this FrameLayout, and the child lookups
        // below search it.
        val layout : View = inflater.inflate(R.layout.view_person, this)

        idView = layout.findViewById(R.id.id)
        imageView = layout.findViewById(R.id.image)
        nameView = layout.findViewById(R.id.name)
    }

    fun setLocalUser(user: LocalUser) {
        // Forename and last name are joined by a single space.
        nameView.text = user.foreName + " " + user.lastName
        idView.text = user.id
    }

    fun setPicture(bitmap: Bitmap?) {
        // A null bitmap leaves whatever image is already shown, rather than clearing it.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        }
    }
}
