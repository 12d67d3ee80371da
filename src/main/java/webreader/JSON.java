package webreader;

import java.util.LinkedList;

/* One node of the tree built by DRtalk.createList; leaf nodes keep a null list */
public class JSON {

    public String data;
    public LinkedList<JSON> list;

    /**
     * Only the text is set; list stays null until a caller assigns one.
     */
    public JSON(String data) {
        this.data = data;
    }
}
