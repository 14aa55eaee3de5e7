/*
 * Base fragment exposing a nullable action taking an AnimalBean and a count.
 */
package com.valrobex.gouyu.ui.fragment

import androidx.fragment.app.Fragment
import com.valrobex.gouyu.bean.AnimalBean

open class ChooseAudioFragment : Fragment() {

    var chooseAudioAction: ((AnimalBean, Int) -> Unit)? = null
}
