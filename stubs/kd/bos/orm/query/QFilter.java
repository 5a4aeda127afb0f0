/*
 * Unlike the platform's QFilter, which the ORM turns into a database query condition, this stub is
 * evaluated in memory through test, which resolves each property path on a row and checks the
 * nested filters in the order they were added.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.store.Values;

/**
 * Stand-in for the host platform's query filter: a property path, an operator and a value,
 * joined with others by and/or, taken from left to right. It is evaluated against the rows of
 * the in-memory data store; a path through an entry matches when any of its rows does.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Evaluates the filter; {@code resolver} gives the values a property path reaches on a row. */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testOwn(resolver.apply(property));
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.test(resolver) : result || other.test(resolver);
        }
        return result;
    }

    private boolean testOwn(List<Object> candidates) {
        if (candidates.isEmpty()) {
            candidates = new ArrayList<>();
            candidates.add(null);
        }
        for (Object candidate : candidates) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object candidate) {
        switch (cp) {
            case "=":
                return Values.same(candidate, value);
            case "!=":
            case "<>":
                return !Values.same(candidate, value);
            case ">":
                return Values.plain(candidate) != null && Values.compare(candidate, value) > 0;
            case ">=":
                return Values.plain(candidate) != null && Values.compare(candidate, value) >= 0;
            case "<":
                return Values.plain(candidate) != null && Values.compare(candidate, value) < 0;
            case "<=":
                return Values.plain(candidate) != null && Values.compare(candidate, value) <= 0;
            case "in":
                return inValues(candidate);
            case "not in":
                return !inValues(candidate);
            case "like":
                return candidate != null && like(Values.toStringValue(candidate), String.valueOf(value));
            case "not like":
                return candidate == null || !like(Values.toStringValue(candidate), String.valueOf(value));
            case "is null":
                return Values.plain(candidate) == null;
            case "is not null":
                return Values.plain(candidate) != null;
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private boolean inValues(Object candidate) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        for (Object item : list) {
            if (Values.same(candidate, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')'));
        return text.toString();
    }
}
