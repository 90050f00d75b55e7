/*
 * Works out the display appearance (surface colour, diffuse colour, transparency and shininess) of
 * one IFC product representation item, for either the IFC2x3 or IFC4 schema. getAppearance tries
 * its sources in a fixed order: the item's own style, the product's material, its type object's
 * material, the item's layers, the representation's layers, and finally a standard colour for the
 * product's class. It stamps the winning source's rank, 1 to 6, on the result as its priority.
 * Every style path ends in surfaceStyleAppearance, which turns the first surface shading element
 * into an Appearance. The standard colours live in one static ColorMap shared by all callers and
 * editable through setStandardColor or the map returned by getStandardColors.
 */
package com.welvorix.loader3d.ifc;

import com.welvorix.gm3d.core.Appearance;
import com.welvorix.ifctoolbox.ifc.IfcColour;
import com.welvorix.ifctoolbox.ifc.IfcColourOrFactor;
import com.welvorix.ifctoolbox.ifc.IfcColourRgb;
import com.welvorix.ifctoolbox.ifc.IfcCurtainWall;
import com.welvorix.ifctoolbox.ifc.IfcDoor;
import com.welvorix.ifctoolbox.ifc.IfcDraughtingPreDefinedColour;
import com.welvorix.ifctoolbox.ifc.IfcGrid;
import com.welvorix.ifctoolbox.ifc.IfcMaterial;
import com.welvorix.ifctoolbox.ifc.IfcMaterialDefinitionRepresentation;
import com.welvorix.ifctoolbox.ifc.IfcNormalisedRatioMeasure;
import com.welvorix.ifctoolbox.ifc.IfcObjectDefinition;
import com.welvorix.ifctoolbox.ifc.IfcPresentationLayerAssignment;
import com.welvorix.ifctoolbox.ifc.IfcPresentationLayerWithStyle;
import com.welvorix.ifctoolbox.ifc.IfcPresentationStyle;
import com.welvorix.ifctoolbox.ifc.IfcPresentationStyleAssignment;
import com.welvorix.ifctoolbox.ifc.IfcPresentationStyleSelect;
import com.welvorix.ifctoolbox.ifc.IfcProduct;
import com.welvorix.ifctoolbox.ifc.IfcRelAssociates;
import com.welvorix.ifctoolbox.ifc.IfcRelAssociatesMaterial;
import com.welvorix.ifctoolbox.ifc.IfcRelDefines;
import com.welvorix.ifctoolbox.ifc.IfcRelDefinesByType;
import com.welvorix.ifctoolbox.ifc.IfcRepresentation;
import com.welvorix.ifctoolbox.ifc.IfcRepresentationItem;
import com.welvorix.ifctoolbox.ifc.IfcRoof;
import com.welvorix.ifctoolbox.ifc.IfcSite;
import com.welvorix.ifctoolbox.ifc.IfcSpace;
import com.welvorix.ifctoolbox.ifc.IfcSpecularExponent;
import com.welvorix.ifctoolbox.ifc.IfcSpecularHighlightSelect;
import com.welvorix.ifctoolbox.ifc.IfcSpecularRoughness;
import com.welvorix.ifctoolbox.ifc.IfcStyleAssignmentSelect;
import com.welvorix.ifctoolbox.ifc.IfcStyledItem;
import com.welvorix.ifctoolbox.ifc.IfcStyledRepresentation;
import com.welvorix.ifctoolbox.ifc.IfcSurfaceStyle;
import com.welvorix.ifctoolbox.ifc.IfcSurfaceStyleElementSelect;
import com.welvorix.ifctoolbox.ifc.IfcSurfaceStyleRendering;
import com.welvorix.ifctoolbox.ifc.IfcSurfaceStyleShading;
import com.welvorix.ifctoolbox.ifc.IfcWall;
import com.welvorix.ifctoolbox.ifc.IfcWallStandardCase;
import com.welvorix.ifctoolbox.ifc.IfcWindow;
import com.welvorix.step.core.SET;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Iterator;

public class AppearanceLoader {
	
	/**
	 * Maps IFC classes to standard colours; get is overridden so an unmapped key resolves through
	 * its interfaces, then its superclasses, then defaultColor, instead of giving null.
	 */
	final static class ColorMap extends HashMap<Class<?>, Color> {
		
		private static final long serialVersionUID = 1L;
		
		public ColorMap(){
			// Float components are scaled to 0 to 255, so 0.8f becomes 204; each listed class is
			// an exact-key entry, which wins before any inheritance search starts.
			this.put(IfcWallStandardCase.class, new Color(0.8f, 0.8f, 0.8f, 1.0f));
			this.put(IfcWall.class, new Color(0.8f, 0.8f, 0.8f, 1.0f));
			this.put(IfcCurtainWall.class, new Color(0.7f, 0.76f, 0.87f, 1.0f));
			this.put(IfcWindow.class, new Color(0.25f, 0.8f, 0.9f, 1.0f));
			this.put(IfcSpace.class, new Color(0.8f, 0f, 0f, 1.0f));
			this.put(IfcRoof.class, new Color(0.8f, 0f, 0f, 1.0f));
			this.put(IfcDoor.class, new Color(0.5f, 0.25f, 0f, 1.0f));
			this.put(IfcSite.class, new Color(0.4f, 0.85f, 0.3f, 1.0f));
			this.put(IfcGrid.class, new Color(0.0f, 0.0f, 0.0f, 1.0f));
		};
		
		/**
		 * Used when neither the key, its interfaces nor its superclasses have an entry; it is not
		 * stored in the map, so it never appears among the entries.
		 */
		Color defaultColor = new Color(0.6f, 0.6f, 0.6f, 1.0f);
		
		/**
		 * A key that is not a Class and has no exact entry goes straight to defaultColor.
		 */
		public final Color colorFor(Object key){
			if (this.containsKey(key))
				return super.get(key);
			else {
				if (key instanceof Class){
					// Interfaces are tried before superclasses, so an interface entry beats a
					// superclass entry. When several interfaces have entries, the nearest one is
					// used.
					Collection<Class<?>> ifaces = collectInterfaces ((Class<?>) key);
					for (Class<?> iface : ifaces) {
						if (this.containsKey(iface))
							return super.get(iface);
					}
					
					// Only the key's own interface tree was collected above, so interfaces
					// declared on superclasses are not searched; the walk ends when getSuperclass
					// returns null, which happens after Object or at once for an interface key.
					Class<?> superClass = ((Class<?>) key).getSuperclass();
					while (superClass != null){
						if (this.containsKey(superClass))
							return super.get(superClass);
						else
							superClass = superClass.getSuperclass();
					}
				}
			}
			return defaultColor;
		}
		 /**
		  * Works depth-first: each directly declared interface, in declaration order, is followed
		  * by its own superinterfaces, and the LinkedHashSet keeps that first-seen order while
		  * dropping interfaces reached by more than one path.
		  */
		 private Collection<Class<?>> collectInterfaces(Class<?> clazz) {
			Class<?>[] interfaces = clazz.getInterfaces();
			LinkedHashSet <Class<?>> set = new LinkedHashSet<Class<?>>();
			for (Class<?> iface : interfaces) {
				set.add(iface);
				Collection<Class<?>> subTree = collectInterfaces(iface);
				set.addAll(subTree);
			}
			return set;
		}
		/**
		 * Routing get through colorFor makes plain map reads, including reads through
		 * getStandardColors, use the inheritance fallback, while containsKey still matches exact
		 * keys only.
		 */
		@Override
		public final Color get(Object key) {
			return this.colorFor(key);
		}
	};
	/**
	 * Static and shared, so setStandardColor and writes through getStandardColors change the
	 * colours that every later call sees.
	 */
	private static ColorMap colorsByClass = new ColorMap();
	
	/**
	 * Each lookup runs only while no earlier one produced an appearance, and productAppearance
	 * always builds one, so the chain ends non-null. For example, an unstyled item whose product
	 * has no material but whose item sits on a styled layer gets priority 4.
	 */
	public static Appearance getAppearance(IfcProduct product, IfcRepresentation representation, IfcRepresentationItem repItem) {
		
		Appearance appearance = null;
		if (null != repItem){
			SET<IfcStyledItem> styledItems = repItem.getStyledByItem_Inverse();
			if (null != styledItems && false == styledItems.isEmpty()){
				// Only the first styled item in the set's iteration order is used.
				IfcStyledItem styledItem = styledItems.iterator().next(); 
				appearance = styledItemAppearance(styledItem);
			}
		}
		
		// Called even when appearance is null; applyPriority ignores null.
		applyPriority(appearance, 1);
		if (null == appearance) {
			// check for material definitions
			appearance = materialAppearance(product);
			applyPriority(appearance, 2);
		}
		
		if (null == appearance) {
			// check for materials of the type object
			appearance = associatedMaterialAppearance (product);
			applyPriority(appearance, 3);
		}
		
		if (null == appearance && null != repItem) {
			appearance = itemLayerAppearance (repItem);
			applyPriority(appearance, 4);
		}
		
		if (null == appearance) {
			// representation is dereferenced without a check, so it must be non-null whenever the
			// earlier steps find nothing.
			appearance = representationAppearance(representation);
			applyPriority(appearance, 5);
		}
		
		// if nothing helped, check product type
		if (null == appearance) {
			appearance = productAppearance(product);
			applyPriority(appearance, 6);
		}
		
		// spaces and curtain walls always use their standard color, ignoring defined styles
		Appearance result = appearance;
		if (IfcSpace.class.isInstance(product) || IfcCurtainWall.class.isInstance(product)) {
			// The replacement is a fresh Appearance built from the class colour, so any style or
			// material found above is discarded for these products.
			result = productAppearance(product);
		}
		
		// set default translucency
		if (IfcSpace.class.isInstance(product) || IfcCurtainWall.class.isInstance(product) || IfcWindow.class.isInstance(product)) {
			// Overrides any alpha taken from a rendering's transparency; a window styled with
			// transparency 0.1 still ends at 0.6.
			result.setAlpha(0.6f);
		}
		
		return result;
	}

	private static void applyPriority(Appearance appearance, int priority) {
		if (appearance != null)
			appearance.setPriority(priority);
	}

	/**
	 * returns the appearance defined by the materials of the product's type objects.
	 * @param  product   The product entity
	 * @return The appearance
	 */
	private static Appearance associatedMaterialAppearance(IfcProduct product) {
		// For both schemas each type relation overwrites the result, so the last one in iteration
		// order decides, even when it yields null after an earlier one matched.
		Appearance appearance;
		if (product instanceof IfcProduct.Ifc2x3){

			IfcProduct.Ifc2x3 iProduct = (IfcProduct.Ifc2x3) product;

			appearance = null;
			if (iProduct.getIsDefinedBy_Inverse() != null)
				for (IfcRelDefines rels :iProduct.getIsDefinedBy_Inverse()){
					if (rels instanceof IfcRelDefinesByType){
						IfcRelDefinesByType rdbt = (IfcRelDefinesByType)rels;
						appearance = materialAppearance(rdbt.getRelatingType());
					}
				}
		} else if (product instanceof IfcProduct.Ifc4){
			appearance = null;
			IfcProduct.Ifc4 iProduct = (IfcProduct.Ifc4) product;
			if (iProduct.getIsTypedBy_Inverse() != null){
				for (IfcRelDefinesByType rdbt: iProduct.getIsTypedBy_Inverse()){
					appearance = materialAppearance(rdbt.getRelatingType());
				}
			}
		} else {
			// Products of neither schema are rejected instead of being treated as untyped.
			throw new IllegalArgumentException ("Scheme not supported: "+ product.getClass ().getName());
		}

		return appearance;
	}

	static private Appearance productAppearance(
			IfcProduct product) {
		// getClass gives the concrete runtime class, which colorFor resolves by exact entry, then
		// interfaces, then superclasses, then the default.
		Class<? extends IfcProduct> productClass = product.getClass ();
		Color color = colorsByClass.colorFor(productClass);
		return new Appearance(color);
	}

	// only the first material association, its first material definition and its first styled representation are evaluated
	static private Appearance materialAppearance(IfcObjectDefinition product){
		Appearance appearance = null;

		if (product.getHasAssociations_Inverse() != null) {
			for (IfcRelAssociates rass: product.getHasAssociations_Inverse()){
				if ((rass instanceof IfcRelAssociatesMaterial)) {
					IfcRelAssociatesMaterial mat = (IfcRelAssociatesMaterial) rass;
					if (mat.getRelatingMaterial() instanceof IfcMaterial) {
						IfcMaterial material = (IfcMaterial) mat.getRelatingMaterial();
						if (material.getHasRepresentation_Inverse() != null) {
							Iterator<IfcMaterialDefinitionRepresentation> matdefIter = material.getHasRepresentation_Inverse().iterator();
							if (matdefIter.hasNext()) {
								IfcMaterialDefinitionRepresentation matdef = matdefIter.next();
								if (null != matdef.getRepresentations()){
									for (IfcRepresentation rep: matdef.getRepresentations()){
										if (rep instanceof IfcStyledRepresentation){
											// Each item goes to styledItemAppearance, which throws
											// IllegalArgumentException for items that are not
											// styled items of either schema; the loop stops at the
											// first non-null appearance.
											for (IfcRepresentationItem repitm: rep.getItems()){
												appearance = styledItemAppearance(repitm);
												if (appearance != null)
													break;
											}
											// Only the first styled representation is read, even
											// if none of its items gave an appearance.
											break;
										}
									}
								}
							}
						}
					}
					// Leaves after the first material association whatever it produced, so later
					// associations are never consulted, even when the first relates something
					// other than a single IfcMaterial.
					break;
				}
			}
		}

		return appearance;
	}


	// represented items could define their own styles
	private static Appearance styledItemAppearance(IfcRepresentationItem repitm) {
		Appearance appearance;

		if (repitm instanceof IfcStyledItem.Ifc2x3){
			IfcStyledItem.Ifc2x3 styledItem = (IfcStyledItem.Ifc2x3) repitm;
			Iterator<IfcPresentationStyleAssignment> it = styledItem.getStyles().iterator();
			// next() throws NoSuchElementException on an empty styles set; only the first
			// assignment is read.
			IfcPresentationStyleAssignment sa = it.next();
			appearance = stylesAppearance(sa.getStyles());
		} else
		if (repitm instanceof IfcStyledItem.Ifc4){
			IfcStyledItem.Ifc4 styledItem = (IfcStyledItem.Ifc4) repitm;
			Iterator<IfcStyleAssignmentSelect> it = styledItem.getStyles().iterator();
			IfcStyleAssignmentSelect sa = it.next();
			// IFC4 allows either an assignment or a style given directly; a direct style that is
			// not a surface style gives null.
			if (sa instanceof IfcPresentationStyleAssignment){
				IfcPresentationStyleAssignment psa = (IfcPresentationStyleAssignment) sa;
				appearance = stylesAppearance(psa.getStyles ());
			} else if (sa instanceof IfcPresentationStyle && sa instanceof IfcSurfaceStyle ) {
				appearance = surfaceStyleAppearance((IfcSurfaceStyle) sa);
			} else {
				appearance = null;
			}
		} else {
			throw new IllegalArgumentException ("Scheme not supported: "+ repitm.getClass ().getName());
		}
		return appearance;
	}

	static private Appearance representationAppearance(
			IfcRepresentation representation) {
		Appearance appearance = null;
		if (representation.getLayerAssignments_Inverse() != null) {
			// Returns the appearance of the first layer assignment that yields one; a null or
			// empty inverse set gives null.
			for (IfcPresentationLayerAssignment layass: representation.getLayerAssignments_Inverse()){
				appearance = layerAppearance(layass);
				if (appearance != null)
					break;
			}
		}
		
		return appearance;
	}

	private static Appearance itemLayerAppearance(IfcRepresentationItem representationItem){
		Appearance appearance = null;
		SET<IfcPresentationLayerAssignment> assignments;
		// The inverse attribute is named differently in the two schemas; items of neither schema
		// throw.
		if (representationItem instanceof IfcRepresentationItem.Ifc2x3) {
			assignments = ((IfcRepresentationItem.Ifc2x3)representationItem).getLayerAssignments_Inverse();
		} else if (representationItem instanceof IfcRepresentationItem.Ifc4) {
			assignments = ((IfcRepresentationItem.Ifc4)representationItem).getLayerAssignment_Inverse();
		} else {
			throw new IllegalArgumentException ("Scheme not supported: "+ representationItem.getClass ().getName());
		}
		if (assignments != null) {
			for (IfcPresentationLayerAssignment layass: assignments){
				appearance = layerAppearance(layass);
				if (appearance != null)
					break;
			}
		}
		
		return appearance;
	}

	static private Appearance layerAppearance(
			IfcPresentationLayerAssignment layass) {
		Appearance appearance = null;
		// Plain layer assignments without styles reach the final branch and give null, so callers
		// move on to the next assignment.
		if (layass instanceof IfcPresentationLayerWithStyle.Ifc2x3){
			IfcPresentationLayerWithStyle.Ifc2x3 layer = (IfcPresentationLayerWithStyle.Ifc2x3) layass;
			appearance = stylesAppearance(layer.getLayerStyles ());
		} else
		if (layass instanceof IfcPresentationLayerWithStyle.Ifc4){
			IfcPresentationLayerWithStyle.Ifc4 layer = (IfcPresentationLayerWithStyle.Ifc4) layass;
			// In IFC4 the first surface style is taken directly and other kinds of style are
			// skipped.
			Iterator<IfcPresentationStyle> stIter = layer.getLayerStyles ().iterator();
			while (stIter.hasNext()) {
				IfcPresentationStyle style = stIter.next();
				if (style instanceof IfcSurfaceStyle){
					appearance = surfaceStyleAppearance((IfcSurfaceStyle) style);
					break;
				}
			}
		} else {
			appearance = null;
		}
		return appearance;
	}

	private static Appearance stylesAppearance(
			SET<? extends IfcPresentationStyleSelect> styles) {
		Appearance appearance;
		appearance = null;
		for (IfcPresentationStyleSelect styleSelect: styles){
			// only surface styles are evaluated
			if (styleSelect instanceof IfcSurfaceStyle){
				appearance = surfaceStyleAppearance(
						(IfcSurfaceStyle) styleSelect);
				// Stops at the first surface style even if it yields null; later surface styles
				// are not tried.
				break;
			}
		}
		return appearance;
	}

	private static Appearance surfaceStyleAppearance(IfcSurfaceStyle style) {
		Appearance appearance = null;
		for (IfcSurfaceStyleElementSelect surf : style.getStyles()) {
			// Only the first shading element counts, and renderings are handled inside this
			// branch. A style with no shading element gives null.
			if (surf instanceof IfcSurfaceStyleShading) {
				// Components start at black, so a predefined colour with a null or unlisted name,
				// or any other kind of colour, gives black.
				float r = 0f, g = 0f, b = 0f;
				IfcSurfaceStyleShading shading = (IfcSurfaceStyleShading) surf;
				IfcColour colour = shading.getSurfaceColour();
				// Normalised 0 to 1 ratios feed Color's float constructor, which throws
				// IllegalArgumentException for values outside that range.
				if (colour instanceof IfcColourRgb) {
					IfcColourRgb rgb = (IfcColourRgb) colour;
					r = (float) rgb.getRed().getValue();
					g = (float) rgb.getGreen().getValue();
					b = (float) rgb.getBlue().getValue();
				} else if (colour instanceof IfcDraughtingPreDefinedColour) {
					IfcDraughtingPreDefinedColour dpdc = (IfcDraughtingPreDefinedColour) colour;
					if (dpdc.getName() != null) {
						String tag = dpdc.getName().getDecodedValue();
						// Names are matched exactly and case-sensitively, so "Red" stays black.
						if (tag.equals("black")) {
							r = 0;
							g = 0;
							b = 0;
						} else if (tag.equals("red")) {
							r = 1;
							g = 0;
							b = 0;
						} else if (tag.equals("green")) {
							r = 0;
							g = 1;
							b = 0;
						} else if (tag.equals("blue")) {
							r = 0;
							g = 0;
							b = 1;
						} else if (tag.equals("yellow")) {
							r = 1;
							g = 1;
							b = 0;
						} else if (tag.equals("magenta")) {
							r = 1;
							g = 0;
							b = 1;
						} else if (tag.equals("cyan")) {
							r = 0;
							g = 1;
							b = 1;
						} else if (tag.equals("white")) {
							r = 1;
							g = 1;
							b = 1;
						}

					}
				}
				Color color = new Color(r, g, b, 1.0f);
				appearance = new Appearance(color);

				if (surf instanceof IfcSurfaceStyleRendering) {
					IfcSurfaceStyleRendering rend = (IfcSurfaceStyleRendering) surf;
					if (rend.getDiffuseColour() != null) {
						Color diffuse;
						int dr = 0, dg = 0, db = 0;
						IfcColourOrFactor diffuseSource = rend.getDiffuseColour();
						// Example: a red ratio of 0.5 gives Math.round(127.5) = 128.
						if (diffuseSource instanceof IfcColourRgb) {
							IfcColourRgb rgb = (IfcColourRgb) diffuseSource;
							// Normalised ratios are scaled to 0 to 255, as java.awt.Color does.
							dr = Math.round((float) rgb.getRed().getValue() * 255);
							dg = Math.round((float) rgb.getGreen().getValue() * 255);
							db = Math.round((float) rgb.getBlue().getValue() * 255);
						} else if (diffuseSource instanceof IfcNormalisedRatioMeasure) {
							int cr = color.getRed();
							int cg = color.getGreen();
							int cb = color.getBlue();
							IfcNormalisedRatioMeasure factor = (IfcNormalisedRatioMeasure) diffuseSource;
							// A factor scales the surface colour's 0 to 255 components and
							// truncates the result; surface red 204 with factor 0.5 gives 102.
							dr = (int) (cr * (float) factor.getValue());
							dg = (int) (cg * (float) factor.getValue());
							db = (int) (cb * (float) factor.getValue());
						}
						// If the source is neither form, the diffuse colour stays black.
						diffuse = new Color(dr, dg, db, 0xff);
						appearance.setDiffuseColor(diffuse);
					}

					if (rend.getTransparency() != null) {
						// Transparency 0.3 gives alpha 0.7; getAppearance later forces 0.6 for
						// spaces, curtain walls and windows.
						appearance.setAlpha(1.0f
								- (float) rend.getTransparency().getValue());
					}

					if (rend.getSpecularHighlight() != null) {
						float shininess = 1.0f;
						IfcSpecularHighlightSelect spec = rend
								.getSpecularHighlight();
						if (spec instanceof IfcSpecularExponent) {
							// exponent values keep the default shininess
						} else if (spec instanceof IfcSpecularRoughness) {
							// Smoothness (1 - roughness) is scaled by 128 and clamped to at least 1.
							// For example, 0.25 gives 96, and 0.995 gives 0.64, which is raised to 1.
							shininess = 128 * (float) (1 - ((IfcSpecularRoughness) spec)
									.getValue());
							if (shininess <= 1)
								shininess = 1;
						}
						// Reached for both kinds of highlight, so an exponent records 1.0
						// explicitly instead of leaving the Appearance's own default.
						appearance.setShininess(shininess);
					}
				}

				// Any further style elements, including further shading elements, are ignored.
				break;
			}
		}
		return appearance;
	}

	/**
	 * Resolves the same way as a map read, so an unmapped class falls back to a mapped interface
	 * or superclass, or else to the default colour.
	 */
	public static Color getStandardColor(Class<?> ifcClass) {
		return colorsByClass.colorFor(ifcClass);
	}

	public static Color getDefaultColor() {
		return colorsByClass.defaultColor;
	}
	/**
	 * Adds or replaces an exact entry in the shared map; subclasses without their own entry then
	 * pick it up through colorFor.
	 */
	public static void setStandardColor(Class<?> ifcClass, Color color) {
		colorsByClass.put(ifcClass, color);
	}

	/**
	 * @return the colorsByClass
	 */
	public static HashMap<Class<?>, Color> getStandardColors() {
		// Hands out the shared map itself, so changes made through it affect every later lookup.
		return colorsByClass;
	}
}
