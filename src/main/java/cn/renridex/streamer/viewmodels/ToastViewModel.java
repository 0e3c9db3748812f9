/*
 * Carries one toast message string, posted from worker threads and observed by the screens that
 * share this ViewModel.
 */
package cn.renridex.streamer.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ToastViewModel extends ViewModel {
    public final MutableLiveData<String> message = new MutableLiveData<>();
}
