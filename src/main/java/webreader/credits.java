package webreader;

import java.util.LinkedList;

/* Actors and directors of a programme */
public class credits {

    /**
     * Both lists start empty, so readers can loop over them without a null check.
     */
    public LinkedList<actor> Actor = new LinkedList<actor>();
    public LinkedList<String> Director = new LinkedList<String>();
}
