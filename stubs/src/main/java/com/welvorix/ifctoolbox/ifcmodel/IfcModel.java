// Replacement of the maker's STEP/IFC model (not available): holds only what the loader calls.
package com.welvorix.ifctoolbox.ifcmodel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.welvorix.ifctoolbox.ifc.IfcProject;
import com.welvorix.step.core.StepEntity;
import com.welvorix.step.model.StepModel;
import com.welvorix.step.parser.StepParser;

/**
 * An IFC model (IFC2x3, IFC4, IFC4x1, IFC4x2) read from a STEP file. Each entity instance is a
 * dynamic proxy implementing the interfaces of com.welvorix.ifctoolbox.ifc its schema types name.
 * Read once, then only read from: safe for concurrent readers.
 */
public class IfcModel extends StepModel {

    private IfcProject project;

    /**
     * Reads a STEP file. FILE_SCHEMA picks the schema: IFC2X3 or IFC4 (IFC4, IFC4X1, IFC4X2).
     *
     * @throws IOException when the file is missing, malformed or of another schema
     */
    public void readStepFile(File file) throws IOException {
        StepParser parser = new StepParser();
        parser.parse(file);
        if (parser.getSchemas().isEmpty()) {
            throw new IOException("No FILE_SCHEMA in the header of " + file);
        }
        String schemaName = parser.getSchemas().get(0);
        String upper = schemaName.trim().toUpperCase(Locale.ROOT);
        String resource = "schema/IFC4_ADD2.exp";
        String variant = upper.startsWith("IFC4X1") ? "Ifc4x1" : upper.startsWith("IFC4X2") ? "Ifc4x2" : "Ifc4";
        if (upper.startsWith("IFC2X3")) {
            resource = "schema/IFC2X3_TC1.exp";
            variant = "Ifc2x3";
        }
        else if (!upper.startsWith("IFC4") || (upper.startsWith("IFC4X") && variant.equals("Ifc4"))) {
            throw new IOException("Unsupported schema " + schemaName + " in " + file
                    + " (supported: IFC2X3, IFC4, IFC4X1, IFC4X2)");
        }
        IfcSchema schema = IfcSchema.get(resource);
        entities.clear();
        project = null;
        fileSchema = schemaName;
        ClassLoader loader = StepEntity.class.getClassLoader();
        List<StepParser.Instance> instances = parser.getInstances();
        List<IfcEntityHandler> handlers = new ArrayList<IfcEntityHandler>(instances.size());
        Map<Long, IfcEntityHandler> byId = new HashMap<Long, IfcEntityHandler>(instances.size() * 2);
        Map<String, Class<?>[]> interfaces = new HashMap<String, Class<?>[]>();
        for (StepParser.Instance instance : instances) {
            IfcSchema.EntityType type = schema.entityType(instance.type);
            Class<?>[] types = interfaces.get(instance.type);
            if (types == null) {
                types = schema.proxyInterfaces(type, variant);
                interfaces.put(instance.type, types);
            }
            IfcEntityHandler handler = new IfcEntityHandler(schema, type, instance.id, instance.parameters.toArray());
            try {
                handler.proxy = Proxy.newProxyInstance(loader, types, handler);
            }
            catch (IllegalArgumentException e) {
                throw new IllegalStateException("Cannot serve " + type.name + " through its interfaces: " + e.getMessage(), e);
            }
            handlers.add(handler);
            byId.put(Long.valueOf(instance.id), handler);
        }
        for (IfcEntityHandler handler : handlers) {
            for (int i = 0; i < handler.values.length; i++) {
                String attribute = i < handler.type.attributes.length ? handler.type.attributes[i] : null;
                handler.values[i] = resolve(handler.values[i], handler, attribute, byId);
            }
            entities.add((StepEntity) handler.proxy);
            if (project == null && handler.proxy instanceof IfcProject) {
                project = (IfcProject) handler.proxy;
            }
        }
    }

    /** Replaces references by proxies (null when dangling) and records them on their targets. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object value, IfcEntityHandler from, String attribute, Map<Long, IfcEntityHandler> byId) {
        if (value instanceof StepParser.Reference) {
            IfcEntityHandler target = byId.get(Long.valueOf(((StepParser.Reference) value).id));
            if (target == null) {
                return null;
            }
            if (attribute != null) {
                target.referrers.add(from);
                target.referrerAttributes.add(attribute);
            }
            return target.proxy;
        }
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                list.set(i, resolve(list.get(i), from, attribute, byId));
            }
        }
        return value;
    }

    /** Returns all entities that are instances of a type, in file order. */
    public <T> Collection<T> getCollection(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (StepEntity entity : entities) {
            if (type.isInstance(entity)) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    /** Returns the first IfcProject of the file, or null. */
    public IfcProject getIfcProject() {
        return project;
    }
}
