package com.draviza.sdk.event;

/**
 * A receiver of SDK events. It attaches itself to the EventPublisher when created and receives
 * events on its @Subscribe methods until detach() is called.
 */
public class BaseReceiver {

    public BaseReceiver() {
        EventPublisher.instance().attach(this);
    }

    public void detach() {
        EventPublisher.instance().detach(this);
    }
}
