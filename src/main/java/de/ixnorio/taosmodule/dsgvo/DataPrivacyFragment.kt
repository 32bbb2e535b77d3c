/*
 * A fragment that only inflates the data-privacy layout and has no logic of its own.
 */
package de.ixnorio.taosmodule.dsgvo

import androidx.fragment.app.Fragment
import de.ixnorio.taosmodule.R

class DataPrivacyFragment: Fragment(R.layout.fragment_data_privacy)
