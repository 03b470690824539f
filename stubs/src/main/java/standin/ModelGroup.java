// The stand-in host's group object: the same group seen by the wiki's user API and by the user directory.
package standin;

public class ModelGroup implements com.atlassian.user.Group, com.atlassian.crowd.embedded.api.Group {
    private final String name;

    public ModelGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelGroup && ((ModelGroup) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
