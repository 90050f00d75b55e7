// Replacement of the maker's STEP/IFC model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifcmodel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.welvorix.step.core.StepEntity;

import nl.tue.buildingsmart.express.parser.SchemaLoader;
import nl.tue.buildingsmart.schema.AggregationType;
import nl.tue.buildingsmart.schema.Attribute;
import nl.tue.buildingsmart.schema.BaseType;
import nl.tue.buildingsmart.schema.DefinedType;
import nl.tue.buildingsmart.schema.EntityDefinition;
import nl.tue.buildingsmart.schema.EnumerationType;
import nl.tue.buildingsmart.schema.ExplicitAttribute;
import nl.tue.buildingsmart.schema.InverseAttribute;
import nl.tue.buildingsmart.schema.NamedType;
import nl.tue.buildingsmart.schema.SchemaDefinition;
import nl.tue.buildingsmart.schema.SelectType;

/**
 * One EXPRESS schema (loaded once per JVM from buildingsmartlibrary) with what the model needs of it:
 * per entity type the flattened explicit attributes in STEP order, the inverse attributes, the
 * supertypes, and the Java types of package com.welvorix.ifctoolbox.ifc standing for its types.
 * Immutable once loaded except for the synchronized caches.
 */
final class IfcSchema {

    private static final String PACKAGE = "com.welvorix.ifctoolbox.ifc.";
    private static final Map<String, IfcSchema> LOADED = new HashMap<String, IfcSchema>();

    /** An entity type: attributes in STEP order, inverses, supertypes (upper case names). */
    static final class EntityType {
        final String name;
        final String[] attributes;
        final BaseType[] domains;
        /** Attribute position by exact and by lower case name. */
        final Map<String, Integer> positions = new HashMap<String, Integer>();
        /** By exact and lower case name: {upper case domain entity, inverted attribute}. */
        final Map<String, String[]> inverses = new HashMap<String, String[]>();
        /** Upper case names of the type and its supertypes, the type first. */
        final Set<String> chain = new LinkedHashSet<String>();
        final Map<String, Class<?>[]> proxyInterfaces = new HashMap<String, Class<?>[]>();

        EntityType(String name, List<Attribute> attributeList) {
            this.name = name;
            List<ExplicitAttribute> explicit = new ArrayList<ExplicitAttribute>();
            for (Attribute a : attributeList) {
                if (a instanceof ExplicitAttribute) {
                    explicit.add((ExplicitAttribute) a);
                }
                else if (a instanceof InverseAttribute) {
                    InverseAttribute i = (InverseAttribute) a;
                    String[] inverse = { i.getDomain().getName().toUpperCase(Locale.ROOT),
                            i.getInverted_attr().getName() };
                    inverses.put(a.getName(), inverse);
                    inverses.put(a.getName().toLowerCase(Locale.ROOT), inverse);
                }
            }
            attributes = new String[explicit.size()];
            domains = new BaseType[explicit.size()];
            for (int i = 0; i < attributes.length; i++) {
                attributes[i] = explicit.get(i).getName();
                domains[i] = explicit.get(i).getDomain();
                positions.put(attributes[i], Integer.valueOf(i));
                positions.put(attributes[i].toLowerCase(Locale.ROOT), Integer.valueOf(i));
            }
        }
    }

    private final Map<String, EntityType> entities = new HashMap<String, EntityType>();
    private final Map<String, DefinedType> definedTypes = new HashMap<String, DefinedType>();
    /** Classes of defined types, by proper and upper case name. */
    private final Map<String, Class<?>> valueClasses = new HashMap<String, Class<?>>();
    /** Interfaces of entity and select types, by upper case name. */
    private final Map<String, Class<?>> interfaces = new HashMap<String, Class<?>>();
    /** For a type's upper case name, the upper case names of the selects listing it. */
    private final Map<String, List<String>> selects = new HashMap<String, List<String>>();

    /** Returns the schema of a classpath resource, loading it on first use. */
    static synchronized IfcSchema get(String resource) throws IOException {
        IfcSchema schema = LOADED.get(resource);
        if (schema == null) {
            schema = new IfcSchema(resource);
            LOADED.put(resource, schema);
        }
        return schema;
    }

    private IfcSchema(String resource) throws IOException {
        ClassLoader loader = StepEntity.class.getClassLoader();
        SchemaDefinition definition;
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("IFC schema resource not found on the class path: " + resource);
        }
        File file = File.createTempFile("ifcschema", ".exp");
        file.deleteOnExit();
        PrintStream err = System.err;
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // the schema parser reports harmless warnings on System.err; they are not shown
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            definition = new SchemaLoader(file.getPath()).getSchema();
        }
        catch (RuntimeException e) {
            throw new IOException("Cannot load IFC schema " + resource + ": " + e, e);
        }
        finally {
            System.setErr(err);
            in.close();
            file.delete();
        }
        if (definition == null) {
            throw new IOException("Cannot load IFC schema " + resource);
        }
        for (DefinedType type : definition.getTypes()) {
            String upper = type.getName().toUpperCase(Locale.ROOT);
            definedTypes.put(upper, type);
            Class<?> c = javaType(loader, type.getName());
            if (type instanceof SelectType) {
                for (NamedType member : ((SelectType) type).getSelections()) {
                    String key = member.getName().toUpperCase(Locale.ROOT);
                    if (!selects.containsKey(key)) {
                        selects.put(key, new ArrayList<String>());
                    }
                    selects.get(key).add(upper);
                }
                if (c != null && c.isInterface()) {
                    interfaces.put(upper, c);
                }
            }
            else if (c != null && !c.isInterface()) {
                valueClasses.put(upper, c);
                valueClasses.put(type.getName(), c);
            }
        }
        for (EntityDefinition e : definition.getEntities()) {
            String upper = e.getName().toUpperCase(Locale.ROOT);
            EntityType type = new EntityType(e.getName(), e.getAttributesCached(true));
            List<EntityDefinition> todo = new ArrayList<EntityDefinition>();
            todo.add(e);
            for (int i = 0; i < todo.size(); i++) {
                type.chain.add(todo.get(i).getName().toUpperCase(Locale.ROOT));
                todo.addAll(todo.get(i).getSupertypes());
            }
            entities.put(upper, type);
            Class<?> c = javaType(loader, e.getName());
            if (c != null && c.isInterface()) {
                interfaces.put(upper, c);
            }
        }
    }

    private static Class<?> javaType(ClassLoader loader, String name) {
        try {
            return Class.forName(PACKAGE + name, false, loader);
        }
        catch (ClassNotFoundException e) {
            return null;
        }
        catch (LinkageError e) {
            return null;
        }
    }

    /** Returns the entity type of an upper case name; a type the schema lacks gets no attributes. */
    synchronized EntityType entityType(String upperName) {
        EntityType type = entities.get(upperName);
        if (type == null) {
            type = new EntityType(upperName, new ArrayList<Attribute>());
            type.chain.add(upperName);
            entities.put(upperName, type);
        }
        return type;
    }

    /** Returns the defined type of an upper case name, or null. */
    DefinedType definedType(String upperName) {
        return definedTypes.get(upperName);
    }

    /** Returns the class of a defined type by upper case name, or null. */
    Class<?> namedValueClass(String upperName) {
        return valueClasses.get(upperName);
    }

    /** Returns the class standing for a schema type (following defined types to their bases), or null. */
    Class<?> valueClass(Object type) {
        while (type instanceof DefinedType) {
            Class<?> c = valueClasses.get(((DefinedType) type).getName());
            if (c != null || type instanceof SelectType || type instanceof EnumerationType) {
                return c;
            }
            type = ((DefinedType) type).getDomain();
        }
        return null;
    }

    /** Returns the aggregation a schema type stands for (following defined types), or null. */
    static AggregationType aggregation(Object type) {
        while (type instanceof DefinedType && !(type instanceof SelectType)) {
            type = ((DefinedType) type).getDomain();
        }
        return type instanceof AggregationType ? (AggregationType) type : null;
    }

    /**
     * Returns the interfaces a proxy of the type implements for a schema variant (Ifc2x3, Ifc4, ...):
     * nested variant interfaces first, then the interfaces of the type's supertype chain and of the
     * selects containing them, then StepEntity.
     */
    synchronized Class<?>[] proxyInterfaces(EntityType type, String variant) {
        Class<?>[] result = type.proxyInterfaces.get(variant);
        if (result != null) {
            return result;
        }
        Set<Class<?>> main = new LinkedHashSet<Class<?>>();
        List<String> names = new ArrayList<String>(type.chain);
        if (type.chain.contains("IFCCARTESIANPOINTLIST2D")) {
            names.add("IFCCARTESIANPOINTLIST3D");
        }
        Set<String> seen = new HashSet<String>(names);
        for (int i = 0; i < names.size(); i++) {
            Class<?> c = interfaces.get(names.get(i));
            if (c != null) {
                main.add(c);
            }
            List<String> containers = selects.get(names.get(i));
            if (containers != null) {
                for (String select : containers) {
                    if (seen.add(select)) {
                        names.add(select);
                    }
                }
            }
        }
        Set<Class<?>> all = new LinkedHashSet<Class<?>>();
        for (Class<?> c : main) {
            addVariants(c, variant, all);
        }
        all.addAll(main);
        all.add(StepEntity.class);
        result = all.toArray(new Class<?>[all.size()]);
        type.proxyInterfaces.put(variant, result);
        return result;
    }

    private static void addVariants(Class<?> c, String variant, Set<Class<?>> result) {
        for (Class<?> nested : c.getDeclaredClasses()) {
            if (nested.isInterface() && nested.getSimpleName().equals(variant)) {
                result.add(nested);
            }
        }
        for (Class<?> parent : c.getInterfaces()) {
            addVariants(parent, variant, result);
        }
    }
}
