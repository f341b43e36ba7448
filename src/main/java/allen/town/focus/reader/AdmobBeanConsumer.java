/*
 * Stateless RxJava 2 consumer, shared through INSTANCE, that casts each item to LeanAdmobBean for
 * MyApp.saveAdmobAds; items of any other type throw ClassCastException.
 */
package allen.town.focus.reader;

import allen.town.focus_common.http.bean.LeanAdmobBean;

public final class AdmobBeanConsumer implements io.reactivex.functions.Consumer {
    public static final AdmobBeanConsumer INSTANCE = new AdmobBeanConsumer();

    private AdmobBeanConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        MyApp.saveAdmobAds((LeanAdmobBean) obj);
    }
}
