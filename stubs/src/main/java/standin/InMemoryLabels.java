// The stand-in host's space categories over the model: team labels on spaces, one label per name.
package standin;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

@Component
public class InMemoryLabels implements LabelManager, SpaceLabelManager {
    private final Model model;

    public InMemoryLabels(Model model) {
        this.model = model;
    }

    /** Team labels by name, the first one found for each name. */
    private Map<String, Label> teamLabels() {
        Map<String, Label> labels = new LinkedHashMap<>();
        for (List<Label> spaceLabels : model.spaceLabels.values()) {
            for (Label label : spaceLabels) labels.putIfAbsent(label.getName(), label);
        }
        return labels;
    }

    @Override
    public List<Label> getTeamLabels() {
        return new ArrayList<>(teamLabels().values());
    }

    @Override
    public List<Label> getTeamLabelsForSpace(String spaceKey) {
        Space space = model.space(spaceKey);
        return new ArrayList<>(space == null ? List.of() : model.spaceLabels.getOrDefault(space.getId(), List.of()));
    }

    @Override
    public List<Space> getSpacesWithLabel(Label label) {
        List<Space> spaces = new ArrayList<>();
        for (Map.Entry<Long, List<Label>> entry : model.spaceLabels.entrySet()) {
            if (entry.getValue().stream().anyMatch(l -> l.getName().equals(label.getName()))) spaces.add(model.spaces.get(entry.getKey()));
        }
        return spaces;
    }

    @Override
    public void deleteLabel(Label label) {
        for (List<Label> labels : model.spaceLabels.values()) labels.removeIf(l -> l.getName().equals(label.getName()));
    }

    /** Label names are kept in lower case; a space holds each name once. */
    @Override
    public synchronized Label addLabel(Space space, String labelName) {
        String name = labelName.toLowerCase(Locale.ROOT);
        List<Label> labels = model.spaceLabels.computeIfAbsent(space.getId(), id -> new CopyOnWriteArrayList<>());
        for (Label label : labels) {
            if (label.getName().equals(name)) return label;
        }
        Label label = teamLabels().get(name);
        if (label == null) label = new Label(model.nextId(), name);
        labels.add(label);
        return label;
    }
}
