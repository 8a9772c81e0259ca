package com.belmeto.lookntell.location;

// Message codes handled by LocationHandler
public interface LocationTag {

    /**
     * LocateThread sends listener.updateNmeaFix() directly as the message code. The handler ignores
     * any other value.
     */
    int FAIL = 2;
    int SUCCESS = 1;
    int FIX_START = 3;
}
