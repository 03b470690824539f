// The stand-in host's space lookups over the model.
package standin;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.persistence.dao.SpaceDao;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class InMemorySpaceDao implements SpaceDao {
    private final Model model;

    public InMemorySpaceDao(Model model) {
        this.model = model;
    }

    @Override
    public Space getSpace(String spaceKey) {
        return model.space(spaceKey);
    }

    @Override
    public Space getById(Long id) {
        return id == null ? null : model.spaces.get(id);
    }

    @Override
    public List<Space> getSpacesCreatedAfter(Date date) {
        List<Space> spaces = new ArrayList<>();
        for (Space space : model.spaces.values()) {
            if (space.getCreationDate().after(date)) spaces.add(space);
        }
        spaces.sort(Comparator.comparing(Space::getCreationDate));
        return spaces;
    }

    @Override
    public List<Space> getSpacesCreatedByUser(ConfluenceUser user) {
        List<Space> spaces = new ArrayList<>();
        for (Space space : model.spaces.values()) {
            if (user != null && user.equals(space.getCreator())) spaces.add(space);
        }
        return spaces;
    }
}
