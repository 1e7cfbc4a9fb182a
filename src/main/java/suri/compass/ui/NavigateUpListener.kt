/*
 * A shared, stateless click listener that navigates up in whichever NavController owns the clicked
 * view.
 */
package suri.compass.ui

import android.view.View
import androidx.navigation.Navigation

internal object NavigateUpListener : View.OnClickListener {
    override fun onClick(view: View) {
        // Return to previous screen
        val navController = Navigation.findNavController(view)
        navController.navigateUp()
    }
}
