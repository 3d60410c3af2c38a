/*
 * Empty ViewModel: it holds no state and declares no members.
 */
package com.quamefen.quamefen.Presentation.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
