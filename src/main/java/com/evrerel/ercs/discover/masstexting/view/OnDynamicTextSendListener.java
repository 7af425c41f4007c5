/*
 * Gives empty bodies to the DynamicSendView.OnDynamicSendListener callbacks written here, so a
 * subclass overrides only those it handles. Because the class is abstract, any interface method
 * without a body here still has to be implemented by subclasses.
 */
package com.evrerel.ercs.discover.masstexting.view;

import com.evrerel.ercs.task.widget.DynamicSendView;

public abstract class OnDynamicTextSendListener implements DynamicSendView.OnDynamicSendListener {
    @Override
    public void onImageSelect() {

    }

    @Override
    public void onFileSelect() {

    }

    @Override
    public void onMailSelect() {

    }

    @Override
    public void onJimaoSelect() {

    }

    @Override
    public void onMeetSelect() {

    }

    @Override
    public void onVoipSelect() {

    }

    @Override
    public void onVoipVideoSelect() {

    }

    @Override
    public void onVideoMeetSelect() {

    }

    /**
     * The recorded path and duration are ignored unless a subclass overrides this.
     */
    @Override
    public void onVoiceSend(String path, int duration) {

    }

    @Override
    public void onAtEvent() {

    }

    @Override
    public void onLoadClouldMessage() {

    }

    @Override
    public void onLocationSelect() {

    }
}
