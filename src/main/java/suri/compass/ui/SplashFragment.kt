/*
 * Shows a splash layout, then after a configured delay navigates to the main fragment. The delay
 * runs in a main-thread coroutine on GlobalScope, which is not tied to the fragment, so
 * onDestroyView cancels it to stop navigation after the view is gone.
 */
package suri.compass.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import suri.compass.R
import suri.compass.util.AppConfig

class SplashFragment : Fragment() {

    private var navController: NavController? = null
    private var splashJob: Job? = null

    private fun navigateToMain() {
        navController?.navigate(R.id.action_splashFragment_to_mainFragment)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops a pending navigate from reaching a controller whose view was destroyed.
        splashJob?.cancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = Navigation.findNavController(view)

        splashJob = GlobalScope.launch(Dispatchers.Main) {
            // The delay is in milliseconds, and a zero or negative value resumes immediately.
            delay(AppConfig.accessor.fastestIntervalMs)
            navigateToMain()
        }
    }
}
