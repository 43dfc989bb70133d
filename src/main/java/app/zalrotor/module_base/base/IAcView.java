/*
 * Lists the hooks BaseAc calls from onCreate: beforeOnCreate comes before super.onCreate, and
 * afterOnCreate, initViews and initEvents follow in that order.
 */
package app.zalrotor.module_base.base;

import android.os.Bundle;

public interface IAcView {

    /**
     * 在onCreate之前执行
     */
    void beforeOnCreate();
    /**
     * 在onCreate之后执行
     */
    void afterOnCreate(Bundle savedInstanceState);

    /**
     * 初始化View和ViewModel
     */
    void initViews();

    /**
     * 初始化事件
     */
    void initEvents();
}
