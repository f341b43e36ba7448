// Stand-in for the maker's pay module (not available): Alipay is not set up in this build, so there is no app id.
package allen.town.focus_purchase.service;

import allen.town.core.service.AliPayService;

public class AliPayServiceImpl implements AliPayService {
    @Override
    public void init() {
    }

    @Override
    public String getAppId() {
        return "";
    }
}
