// Stand-in for Minecraft's EditBox: a text field with a cursor.
package net.minecraft.client.gui.components;

public class EditBox {
    private String value = "";
    private int cursorPos;

    public String getValue() {
        return value;
    }

    /** Sets the text and moves the cursor to its end. */
    public void setValue(String text) {
        this.value = text;
        this.cursorPos = text.length();
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        this.cursorPos = Math.max(0, Math.min(pos, value.length()));
    }
}
