// The stand-in host's content search: answers from the model exactly the CQL the plug-in builds (space, type=page, text, id not in).
package standin;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class CqlSearch implements CQLSearchService {
    private static final Pattern QUERY = Pattern.compile("space=\"([^\"]*)\" AND type=page AND text ~ \"([^\"]*)\"((?: AND id not in \\([0-9,]*\\))*)");
    private static final Pattern NOT_IN = Pattern.compile("id not in \\(([0-9,]*)\\)");
    private final Model model;

    public CqlSearch(Model model) {
        this.model = model;
    }

    /**
     * Expansions and the search context are ignored, and no result is filtered by the user's view
     * permission as Confluence's search does; each result is a Content holding only the page's id.
     */
    @Override
    public PageResponse<Content> searchContent(String cql, SearchContext searchContext, SimplePageRequest pageRequest, Expansion... expansions) {
        List<Content> all = find(cql);
        int from = Math.min(pageRequest.getStart(), all.size());
        int to = Math.min(from + pageRequest.getLimit(), all.size());
        return new PageResponse<>(new ArrayList<>(all.subList(from, to)), to < all.size());
    }

    @Override
    public int countContent(String cql, SearchContext searchContext) {
        return find(cql).size();
    }

    /** Current pages of the space whose title or text (markup left out) holds the words, ignoring case. */
    private List<Content> find(String cql) {
        Matcher query = QUERY.matcher(cql);
        if (!query.matches()) throw new IllegalArgumentException("the stand-in's search does not understand: " + cql);
        List<String> excluded = new ArrayList<>();
        Matcher notIn = NOT_IN.matcher(query.group(3));
        while (notIn.find()) excluded.addAll(List.of(notIn.group(1).split(",")));
        String text = query.group(2).toLowerCase(Locale.ROOT);
        List<Content> results = new ArrayList<>();
        for (Page page : model.pages(model.space(query.group(1)))) {
            // The words match as a plain substring of the lower-cased title and tag-stripped body,
            // not as Confluence's word-based text search.
            String words = (page.getTitle() + " " + page.getBodyAsString().replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
            if (page.isCurrent() && words.contains(text) && !excluded.contains(page.getIdAsString())) {
                results.add(new Content(page.getContentId()));
            }
        }
        return results;
    }
}
