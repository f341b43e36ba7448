package allen.town.core.service;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * 支付数据库服务
 */

public interface PayDbService extends IProvider {
}
