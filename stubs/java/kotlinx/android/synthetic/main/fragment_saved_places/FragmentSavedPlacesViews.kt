// Stand-in for the Kotlin Android Extensions synthetic view properties of layout fragment_saved_places (the Gradle
// plugin that generated them does not exist for Maven): each looks its view up by the id of the same name.
package kotlinx.android.synthetic.main.fragment_saved_places

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.views.MenuToolbar

val Fragment.saved_places: RecyclerView get() = requireView().findViewById(R.id.saved_places)

val Fragment.saved_places_button: View get() = requireView().findViewById(R.id.saved_places_button)

val Fragment.title: TextView get() = requireView().findViewById(R.id.title)

val Fragment.sub_title: TextView get() = requireView().findViewById(R.id.sub_title)

val Fragment.add_header: TextView get() = requireView().findViewById(R.id.add_header)

val Fragment.saved_places_header: TextView get() = requireView().findViewById(R.id.saved_places_header)

val Fragment.toolbar: MenuToolbar get() = requireView().findViewById(R.id.toolbar)
