/*
 * Holds the current key state as one static bit mask. setKey maps a raw key code to a bit, and
 * getKeys/clearKeys read and reset it. Codes 48, 49, 51, 55 and 57 are the ASCII digits 0, 1, 3, 7
 * and 9 and map directly. Other keys go through the canvas's game action. ListView.tick switches
 * on the exact mask value, so exactly one bit matters at a time.
 */
package unnamed;

import Engine.Midlet;

public final class KeyInput {
    public static int keys = 0;

    public static int getKeys() {
        return keys;
    }

    public static void clearKeys() {
        keys = 0;
    }

    public static void setKey(int key, boolean pressed) {
        int flag = -1;
        switch(key) {
            case 48:
                flag = 128;
                break;
            case 49:
                flag = 256;
                break;
            case 51:
                flag = 512;
                break;
            case 55:
                flag = 1024;
                break;
            case 57:
                flag = 2048;
        }

        if(flag == -1) {
            // Game actions UP (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE (8) become bits 1, 4, 8,
            // 2 and 16.
            switch(Midlet.canvas.getGameAction(key)) {
                case -7:
                    flag = 64;
                    break;
                case -6:
                    flag = 32;
                    break;
                case 1:
                    flag = 1;
                    break;
                case 2:
                    flag = 4;
                    break;
                case 5:
                    flag = 8;
                    break;
                case 6:
                    flag = 2;
                    break;
                case 8:
                    flag = 16;
            }
        }

        if(flag != -1) {
            if(pressed) {
                // A press replaces the whole mask, so pressing FIRE while UP is held leaves 16; a
                // release clears only its own bit.
                keys = 0;
                keys |= flag;
            } else {
                keys &= ~flag;
            }

        }
    }
}
