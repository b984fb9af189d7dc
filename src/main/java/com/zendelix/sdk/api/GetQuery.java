package com.zendelix.sdk.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import okhttp3.HttpUrl;

/**
 * The GET parameters of an API call. A parameter holds one or more string values; several values
 * are sent comma-separated. Parameters removed on the builder are also removed from the URL that
 * the query is applied to.
 */
public abstract class GetQuery {

    private final Map<String, List<String>> mParameters;
    private final Set<String> mRemovedParameters;

    protected GetQuery(GetQueryBuilder<?, ?> builder) {
        mParameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.mParameters));
        mRemovedParameters = Collections.unmodifiableSet(new HashSet<>(builder.mRemovedParameters));
    }

    public abstract GetQueryBuilder<?, ?> newBuilder();

    /**
     * Sets this query's parameters on the URL, replacing values it has under the same names, and
     * removes the parameters that were removed on the builder.
     */
    public HttpUrl.Builder applyTo(HttpUrl.Builder url) {
        for (String name : mRemovedParameters) {
            url.removeAllQueryParameters(name);
        }
        for (Map.Entry<String, List<String>> parameter : mParameters.entrySet()) {
            url.setQueryParameter(parameter.getKey(), String.join(",", parameter.getValue()));
        }
        return url;
    }

    protected String getStringValue(String name) {
        List<String> values = mParameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** 0 when the parameter is absent or no number. */
    protected int getIntValue(String name) {
        try {
            String value = getStringValue(name);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** NaN when the parameter is absent or no number. */
    protected double getDoubleValue(String name) {
        try {
            String value = getStringValue(name);
            return value == null ? Double.NaN : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** null when the parameter is absent. */
    protected Set<String> getStringValuesSet(String name) {
        List<String> values = mParameters.get(name);
        return values == null ? null : new LinkedHashSet<>(values);
    }

    /** null when the parameter is absent; a value may map to null. */
    protected <T> List<T> getTypedValues(String name, Function1<String, T> transform) {
        List<String> values = mParameters.get(name);
        if (values == null) {
            return null;
        }
        List<T> result = new ArrayList<>(values.size());
        for (String value : values) {
            result.add(transform.invoke(value));
        }
        return result;
    }

    /** null when the parameter is absent; a value may map to null. */
    protected <T> Set<T> getTypedValuesSet(String name, Function1<String, T> transform) {
        List<T> values = getTypedValues(name, transform);
        return values == null ? null : new LinkedHashSet<>(values);
    }

    /**
     * @param <B> the concrete builder
     * @param <Q> the query it builds
     */
    public abstract static class GetQueryBuilder<B extends GetQueryBuilder<B, Q>, Q> {

        private final Map<String, List<String>> mParameters = new LinkedHashMap<>();
        protected Set<String> mRemovedParameters = new HashSet<>();

        protected GetQueryBuilder() {
        }

        protected GetQueryBuilder(GetQuery other) {
            mParameters.putAll(other.mParameters);
            mRemovedParameters.addAll(other.mRemovedParameters);
        }

        /** A null value removes the parameter. */
        public B set(String name, String value) {
            return value == null ? remove(name) : set(name, Collections.singletonList(value));
        }

        public B set(String name, int value) {
            return set(name, String.valueOf(value));
        }

        public B set(String name, double value) {
            return set(name, String.valueOf(value));
        }

        public B set(String name, Collection<String> values) {
            mParameters.put(name, Collections.unmodifiableList(new ArrayList<>(values)));
            mRemovedParameters.remove(name);
            return self();
        }

        public <T> B set(String name, Collection<T> values, Function1<T, String> transform) {
            List<String> strings = new ArrayList<>(values.size());
            for (T value : values) {
                strings.add(transform.invoke(value));
            }
            return set(name, strings);
        }

        public B remove(String name) {
            mParameters.remove(name);
            mRemovedParameters.add(name);
            return self();
        }

        /** Removes every parameter whose name is not among the given ones. */
        public B removeExcept(Set<String> names) {
            for (String name : new ArrayList<>(mParameters.keySet())) {
                if (!names.contains(name)) {
                    remove(name);
                }
            }
            return self();
        }

        protected abstract B self();

        public abstract Q build();
    }
}
