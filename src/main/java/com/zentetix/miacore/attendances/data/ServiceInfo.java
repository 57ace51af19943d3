package com.zentetix.miacore.attendances.data;

/**
 * The state of the attendances registration sync and how many registrations wait to be sent.
 */
public class ServiceInfo {

    /**
     * IDLE: nothing to send; RUNNING: sending; PAUSED: the server cannot be reached, a retry is
     * scheduled; STOPPED: registrations wait but no endpoint is set; FATAL: the server refuses the
     * credentials, sending waits for new headers.
     */
    public enum State {
        IDLE,
        RUNNING,
        STOPPED,
        PAUSED,
        FATAL
    }

    private State state = State.IDLE;
    private int pending = 0;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getPending() {
        return pending;
    }

    public void setPending(int pending) {
        this.pending = pending;
    }
}
