// Replacement of the maker's STEP/IFC model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifcmodel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import com.welvorix.step.core.BOOLEAN;
import com.welvorix.step.core.DOUBLE;
import com.welvorix.step.core.ENUM;
import com.welvorix.step.core.INTEGER;
import com.welvorix.step.core.LIST;
import com.welvorix.step.core.SET;
import com.welvorix.step.core.STRING;
import com.welvorix.step.core.StepEntity;
import com.welvorix.step.parser.StepParser;

import nl.tue.buildingsmart.schema.AggregationType;
import nl.tue.buildingsmart.schema.BagType;
import nl.tue.buildingsmart.schema.BaseType;
import nl.tue.buildingsmart.schema.SetType;

/**
 * Serves one entity instance through its proxy: getX() reads explicit attribute X converted to the
 * method's declared return type, getX_Inverse() collects the entities referring to it through the
 * inverse attribute X. Only read once the model is built, so safe for concurrent callers.
 */
final class IfcEntityHandler implements InvocationHandler {

    private static final String INVERSE = "_Inverse";

    private final IfcSchema schema;
    final IfcSchema.EntityType type;
    final long id;
    /** Parameter values, references replaced by proxies once the model is read. */
    final Object[] values;
    Object proxy;
    /** Entities referring to this one (file order) and the attributes they refer through. */
    final List<IfcEntityHandler> referrers = new ArrayList<IfcEntityHandler>(0);
    final List<String> referrerAttributes = new ArrayList<String>(0);

    IfcEntityHandler(IfcSchema schema, IfcSchema.EntityType type, long id, Object[] values) {
        this.schema = schema;
        this.type = type;
        this.id = id;
        this.values = values;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) {
                return Boolean.valueOf(self == args[0]);
            }
            if (name.equals("hashCode")) {
                return Integer.valueOf(System.identityHashCode(self));
            }
            return "#" + id + "=" + type.name;
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(self, method, args);
        }
        if (name.equals("getClassName")) {
            return type.name;
        }
        if ((args != null && args.length > 0) || !name.startsWith("get")) {
            throw new UnsupportedOperationException(type.name + " is read-only: " + method);
        }
        if (name.endsWith(INVERSE)) {
            return inverse(name.substring(3, name.length() - INVERSE.length()), method.getReturnType());
        }
        String attribute = name.substring(3);
        Integer position = type.positions.get(attribute);
        if (position == null) {
            position = type.positions.get(attribute.toLowerCase(Locale.ROOT));
        }
        int i = position == null ? values.length : position.intValue();
        return i < values.length ? convert(values[i], method.getGenericReturnType(), type.domains[i]) : null;
    }

    private Object inverse(String name, Class<?> declared) {
        String[] inverse = type.inverses.get(name);
        if (inverse == null) {
            inverse = type.inverses.get(name.toLowerCase(Locale.ROOT));
        }
        if (inverse == null) {
            return null;
        }
        Collection<Object> result = declared.isAssignableFrom(SET.class) ? new SET<Object>() : new LIST<Object>();
        for (int i = 0; i < referrers.size(); i++) {
            IfcEntityHandler referrer = referrers.get(i);
            if (referrerAttributes.get(i).equals(inverse[1]) && referrer.type.chain.contains(inverse[0])
                    && !result.contains(referrer.proxy)) {
                result.add(referrer.proxy);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Converts a parsed value to a declared Java type; the schema type (hint, may be null) picks a
     * defined-type class when the declared type does not name one.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object convert(Object value, Type declared, BaseType hint) throws ReflectiveOperationException {
        if (value == null || value instanceof StepEntity) {
            return value;
        }
        Class<?> c = rawClass(declared);
        if (value instanceof StepParser.TypedValue) {
            StepParser.TypedValue typed = (StepParser.TypedValue) value;
            Class<?> k = schema.namedValueClass(typed.type);
            BaseType h = schema.definedType(typed.type);
            if (k != null && (c.isAssignableFrom(k) || c.isInterface())) {
                return convert(typed.value, k, h);
            }
            return convert(typed.value, c == Object.class || c.isInterface() ? Object.class : declared, h);
        }
        if (c == Object.class || c.isInterface() || c == DOUBLE.class || c == INTEGER.class || c == STRING.class
                || c == BOOLEAN.class || c == LIST.class || c == SET.class) {
            Class<?> k = schema.valueClass(hint);
            if (k != null && c.isAssignableFrom(k)) {
                c = k;
                declared = k;
            }
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (DOUBLE.class.isAssignableFrom(c) || !INTEGER.class.isAssignableFrom(c) && value instanceof Double) {
                DOUBLE d = (DOUBLE) (DOUBLE.class.isAssignableFrom(c) ? c : DOUBLE.class).getDeclaredConstructor().newInstance();
                d.value = n.doubleValue();
                return d;
            }
            INTEGER i = (INTEGER) (INTEGER.class.isAssignableFrom(c) ? c : INTEGER.class).getDeclaredConstructor().newInstance();
            i.value = n.intValue();
            return i;
        }
        if (value instanceof String) {
            STRING s = (STRING) (STRING.class.isAssignableFrom(c) ? c : STRING.class).getDeclaredConstructor().newInstance();
            s.value = (String) value;
            return s;
        }
        if (value instanceof StepParser.EnumValue) {
            String literal = ((StepParser.EnumValue) value).name;
            if (ENUM.class.isAssignableFrom(c) && c != ENUM.class) {
                Type e = typeArgument(c, ENUM.class);
                Object[] constants = e instanceof Class ? ((Class<?>) e).getEnumConstants() : null;
                for (int j = 0; constants != null && j < constants.length; j++) {
                    Enum constant = (Enum) constants[j];
                    if (constant.name().equalsIgnoreCase(literal)) {
                        ENUM result = (ENUM) c.getDeclaredConstructor().newInstance();
                        result.value = constant;
                        return result;
                    }
                }
                return null;
            }
            if (literal.equals("T") || literal.equals("F")) {
                BOOLEAN b = (BOOLEAN) (BOOLEAN.class.isAssignableFrom(c) ? c : BOOLEAN.class).getDeclaredConstructor().newInstance();
                b.value = literal.equals("T");
                return b;
            }
            return null;
        }
        if (value instanceof List) {
            AggregationType aggregation = IfcSchema.aggregation(hint);
            Collection<Object> result;
            Type element = Object.class;
            if (LIST.class.isAssignableFrom(c) || SET.class.isAssignableFrom(c)) {
                result = (Collection<Object>) c.getDeclaredConstructor().newInstance();
                element = typeArgument(c, LIST.class.isAssignableFrom(c) ? LIST.class : SET.class);
            }
            else if (c.isAssignableFrom(SET.class) && (!c.isAssignableFrom(LIST.class)
                    || aggregation instanceof SetType || aggregation instanceof BagType)) {
                result = new SET<Object>();
            }
            else {
                result = new LIST<Object>();
            }
            if (declared instanceof ParameterizedType) {
                element = ((ParameterizedType) declared).getActualTypeArguments()[0];
            }
            BaseType elementHint = aggregation == null ? null : aggregation.getElement_type();
            for (Object o : (List<?>) value) {
                result.add(convert(o, element, elementHint));
            }
            return result;
        }
        return null;
    }

    /** The class of a declared type (wildcards and type variables by their upper bound). */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }

    /** The type argument a class gives to a generic base class (LIST, SET, ENUM); Object if none. */
    private static Type typeArgument(Class<?> c, Class<?> base) {
        Type t = c;
        while (t != null && rawClass(t) != base) {
            t = rawClass(t).getGenericSuperclass();
        }
        if (t instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) t).getActualTypeArguments()[0];
            return argument instanceof Class || argument instanceof ParameterizedType ? argument : Object.class;
        }
        return Object.class;
    }
}
