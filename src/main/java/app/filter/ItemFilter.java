/*
 * Models a filter that is either a non-empty list of paths or ptid: IDs, or the catch-all OTHER,
 * and converts it to and from a tagged form through the nested serializer. Instances come only
 * from filterSome, the shared OTHER_INSTANCE and the serializer's reader. Two filters are compared
 * by type and, for FILTER_SOME, by list contents.
 */
package app.filter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import n0.h_2;
import n0.i_2;
import n0.l_2;

/**
 * Filter that matches a list of paths or IDs, or is of another type.
 */
@SuppressWarnings("ALL")
public final class ItemFilter {
    /**
     * Shared instance of type {@link ItemFilterType#OTHER}.
     */
    public static final ItemFilter OTHER_INSTANCE = new ItemFilter().withType(ItemFilterType.OTHER);

    public static ItemFilter filterSome(List<String> value) {
        if (value == null) {
            throw new IllegalArgumentException("Value is null");
        }
        if (value.size() < 1) {
            throw new IllegalArgumentException("List has fewer than 1 items");
        }
        for (String item : value) {
            if (item == null) {
                throw new IllegalArgumentException("An item in list is null");
            }
            if (item.length() < 1) {
                throw new IllegalArgumentException("Stringan item in list is shorter than 1");
            }
            // Pattern.matches must match the whole item, so each item has to start with '/' or
            // 'ptid:'. For example, '/a/b' and 'ptid:7' pass, while 'a/b' throws.
            if (!Pattern.matches("(/|ptid:).*", item)) {
                throw new IllegalArgumentException("Stringan item in list does not match pattern");
            }
        }
        // The caller's list is stored by reference, so later changes to that list alter equals and
        // hashCode.
        return new ItemFilter().withTypeAndPaths(ItemFilterType.FILTER_SOME, value);
    }

    /**
     * Returns a new object and leaves the receiver unchanged, so the throwaway instance used to
     * build OTHER_INSTANCE is discarded.
     */
    private ItemFilter withType(ItemFilterType type) {
        ItemFilter result = new ItemFilter();
        result.type = type;
        return result;
    }

    private ItemFilter withTypeAndPaths(ItemFilterType type, List<String> paths) {
        ItemFilter result = new ItemFilter();
        result.type = type;
        result.paths = paths;
        return result;
    }

    public enum ItemFilterType {
	FILTER_SOME,
	OTHER;
    }

    /**
     * Paths or IDs matched by a {@link ItemFilterType#FILTER_SOME} filter.
     */
    private List<String> paths;
    private ItemFilterType type;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof ItemFilter) {
            ItemFilter other = (ItemFilter) obj;
            if (this.type != other.type) return false;
            // FILTER_SOME filters are equal when their path lists are equal element by element,
            // and two OTHER filters are always equal.
            switch (type) {
                case FILTER_SOME:
                    return this.paths == other.paths || this.paths.equals(other.paths);
                case OTHER: return true;
            }
        }
        return false;
    }

    private ItemFilter() {}

    public ItemFilterType getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        // OTHER filters have null paths, so all of them get the same hash, which agrees with
        // equals.
        return Arrays.hashCode(new Object[]{type, paths});
    }

    @Override
    public String toString() {
        return ItemFilterSerializer.INSTANCE.j(this, false);
    }

    static public class ItemFilterSerializer extends x.f_2<ItemFilter> {

        static public final ItemFilterSerializer INSTANCE = new ItemFilterSerializer();

        @Override
        public ItemFilter c(i_2 p) throws IOException, h_2 {
            boolean collapsed = false;
            String t;
            ItemFilter value = null;
            // When the token is a bare string, that string is the tag itself (the collapsed form)
            // and nothing needs closing afterwards. Otherwise the tag is read from inside an
            // enclosing structure, which is closed at the end.
            if (p.E() == l_2.VALUE_STRING) {
                collapsed = true;
                t = x.c_2.i(p);
                p.M();
            } else {
                x.c_2.h(p);
                t = x.a_2.q(p);
            }
            if (t == null) throw new h_2(p, "Required field missing: .tag");
            if ("filter_some".equals(t)) {
                x.c_2.f("filter_some", p);
                // The decoded list goes through filterSome, so an empty list or a bad path throws
                // IllegalArgumentException rather than building an invalid filter.
                value  = filterSome(x.d_2.c(x.d_2.f()).c(p));
            } else {
                // Any tag other than filter_some, including unknown ones, decodes to the shared
                // OTHER_INSTANCE.
                value = OTHER_INSTANCE;
            }
            if (!collapsed) {
                x.c_2.n(p);
                x.c_2.e(p);
            }
            return value;
        }

        @Override
        public void m(ItemFilter value, n0.f_2 g) throws IOException {
            switch (value.getType()) {
                case FILTER_SOME: {
                    g.S();
                    r("filter_some", g);
                    g.H("filter_some");
                    x.d_2.c(x.d_2.f()).m(value.paths, g);
                    g.G();
                    break;
                }
                default: {
                    // Every type other than FILTER_SOME is written with the single tag "other",
                    // and the reader maps any such tag back to OTHER_INSTANCE.
                    g.T("other");
                    break;
                }
            }
        }
    }

}
