package webreader;

/* One actor, with the role when given */
public class actor {

    /**
     * Null when no role is given; Example then prints the name alone.
     */
    public String role;
    public String actorName;

    public actor() {
    }

    public actor(String actorName) {
        this.actorName = actorName;
    }
}
