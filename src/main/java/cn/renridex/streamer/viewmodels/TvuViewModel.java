package cn.renridex.streamer.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Whether bonded networking (the VPN acceleration) is on.
 */
public class TvuViewModel extends ViewModel {
    /**
     * Holds null until first set; treat null as not yet known.
     */
    public final MutableLiveData<Boolean> isTvuOn = new MutableLiveData<>();
}
