/*
 * Stand-in for MapLibre's Expression (stubs/maplibre): an operator and its arguments, as the style
 * specification writes them; nothing evaluates them, as nothing is drawn. Written in Java, as the
 * library is, so that callers may import its static builders.
 */
package org.maplibre.android.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression {
    public static class Stop {
        public final Object input;
        public final Object output;

        public Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }

    private final String operator;
    private final List<Object> arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = Arrays.asList(arguments);
    }

    public String getOperator() {
        return operator;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[\"").append(operator).append('"');
        // Each argument is appended with its own toString, so a String argument appears without
        // quotes, whereas the library's text quotes string literals.
        for (Object argument : arguments) out.append(", ").append(argument);
        return out.append(']').toString();
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression literal(Object value) {
        return new Expression("literal", value);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression linear() {
        return new Expression("linear");
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    public static Expression interpolate(Expression interpolation, Expression input, Stop... stops) {
        List<Object> args = new ArrayList<>(Arrays.asList(interpolation, input));
        for (Stop stop : stops) args.addAll(Arrays.asList(stop.input, stop.output));
        return new Expression("interpolate", args.toArray());
    }

    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        List<Object> args = new ArrayList<>(Arrays.asList(input));
        for (Stop stop : stops) args.addAll(Arrays.asList(stop.input, stop.output));
        args.add(defaultOutput);
        return new Expression("match", args.toArray());
    }
}
