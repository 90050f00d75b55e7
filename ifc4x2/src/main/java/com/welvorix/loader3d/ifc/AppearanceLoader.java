/*
 * Resolves a display Appearance (colour, diffuse colour, alpha, shininess) for one representation
 * item of an IFC product by trying sources in a fixed order and stopping at the first that yields
 * a surface style: the item's own style, then the product's material, then the material of its
 * type object, then the item's layers, then the representation's layers, and finally a default
 * colour for the product's class. Each source tags its result with a priority from 1 to 6 through
 * applyPriority. Schema variants (Ifc2x3, Ifc4, Ifc4x1, Ifc4x2) are told apart by instanceof. All
 * style paths end in surfaceStyleAppearance, and the class colours live in one static
 * StandardColorMap shared by every call and changeable at run time.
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

/**
 * Get appearance elements from IFC workspace.
 */
public class AppearanceLoader {
	/**
	 * Default colors by class. If the class is missing, then the class hierarchy is walked until a
	 * appearance color is found.
	 */
	static final class StandardColorMap extends HashMap {
		private static final long serialVersionUID = 1L;
		/** Default color. */
		Color defaultColor = new Color(.6f,  .6f, .6f, 1f);
		/**
		 * Construct {@code StandardColorMap}.
		 */
		public StandardColorMap() {
			// Keys are Class objects; colorFor also searches the interfaces and superclasses of a
			// requested class, so an entry here covers subtypes that have no entry of their own.
			put(IfcWallStandardCase.class, new Color(.8f,  .8f,  .8f, 1f));
			put(IfcWall.class,             new Color(.8f,  .8f,  .8f, 1f));
			put(IfcCurtainWall.class,      new Color(.7f,  .76f, .87f, 1f));
			put(IfcWindow.class,           new Color(.25f, .8f,  .9f, 1f));
			put(IfcSpace.class,            new Color(.8f,  .0f,  .0f, 1f));
			put(IfcRoof.class,             new Color(.8f,  .0f,  .0f, 1f));
			put(IfcDoor.class,             new Color(.5f, .25f,  .0f, 1f));
			put(IfcSite.class,             new Color(.4f,  .85f, .3f, 1f));
			put(IfcGrid.class,             new Color( 0f,  0f,   0f, 1f));
		}
		/**
		 * Check for a defined color for the class or one of its interfaces and superclasses.
		 * @param key Class or object.
		 * @return Color found.
		 */
		public final Color colorFor(final Object key) {
			// super.get reads the stored entry directly; calling the overridden get here would
			// restart this same search.
			if (containsKey(key)) return (Color)super.get(key);
			if (key instanceof Class<?>) {
				// Interfaces are tried before any superclass, so a colour on an implemented
				// interface beats one on a superclass. Only the interfaces of the requested class
				// itself (and their super-interfaces) are searched; a superclass is matched only
				// as a key in the loop below.
				for (final Class<?> i: getAllInterfaces((Class<?>)key))
					if (containsKey(i)) return (Color)super.get(i);
				// Walks up the superclass chain until getSuperclass returns null past the root.
				Class<?> c = ((Class<?>)key).getSuperclass();
				while (c != null) {
					if (containsKey(c)) return (Color)super.get(c);
					c = c.getSuperclass();
				}
			}
			// Reached when the key is not a Class and has no entry, or when nothing in the
			// hierarchy has an entry.
			return defaultColor;
		}
		/**
		 * Get collection of all interfaces of the specified 'type' and interfaces derived from
		 * them.
		 * @param type Type to get interfaces from.
		 * @return all interfaces found.
		 */
		private Collection<Class<?>> getAllInterfaces(Class<?> type) {
			// Recursion collects super-interfaces too; the set removes interfaces reached along
			// more than one path and keeps the order found, so the nearest interface with a color
			// wins.
			final Class<?>[] interfaces = type.getInterfaces();
			final Collection<Class<?>> allInterfaces = new LinkedHashSet<Class<?>>();
			for (Class<?> i: interfaces) {
				allInterfaces.add(i);
				// The order is depth-first: direct interfaces A and B, where A extends X, give the
				// order A, X, B.
				allInterfaces.addAll(getAllInterfaces(i));
			}
			return allInterfaces;
		}
		/**
		 * Routes every get on this map, including through getStandardColors, to the hierarchy
		 * search, so get on any class returns a colour, falling back to defaultColor.
		 */
		@Override public final Object get(final Object key) {
			return colorFor(key);
		}
	}

	// =========================================================================
	// Fields
	// =========================================================================
	/** Default colors by IFC class. */
	private static StandardColorMap standardColors = new StandardColorMap();

	// =========================================================================
	// Methods
	// =========================================================================
	/**
	 * Read Appearance for one IFC product.
	 * 
	 * @param product IfcProduct
	 * @param representationShape IfcRepresentation of the product
	 * @param item IfcRepresentationItem
	 * @return Appearancedata
	 */
	public static Appearance getAppearance(final IfcProduct product,
			final IfcRepresentation representationShape,
			final IfcRepresentationItem item) {
		// Stays null until a source yields a style; each later fallback runs only while it is
		// still null.
		Appearance a = null;
		
		// ItemLevelRepresentation
		// IfcStyledItem: IfcPresentationStyleAssignment, IfcSurfaceStyle
		if (item != null && item.getStyledByItem_Inverse() != null 
				&& !item.getStyledByItem_Inverse().isEmpty()) {
			// Only the first styled item in the inverse set is consulted; the set's iteration
			// order decides which one.
			final IfcStyledItem styledItem = item.getStyledByItem_Inverse().iterator().next();
			
			// Returns null when the style holds no surface style, which lets the fallbacks below
			// run. Throws IllegalArgumentException for a styled item outside the four supported
			// schemas.
			a = styledItemAppearance(styledItem);				
			// for IFC4 and later SurfaceStyle
			// for IFC2x3 PresentationStyleAssignment
		}
		// applyPriority ignores null, so this only tags a found item style as priority 1.
		applyPriority(a, 1);
		
		if (a == null) {
			// Material associated with the product
			a = materialAppearance(product);
			applyPriority(a, 2);
				
			// if no material - check the material of the type object
			// (IfcRelDefinesByType)
		
			if (a == null) {
				// Ifc2x3 reaches type objects through IsDefinedBy, filtered to
				// IfcRelDefinesByType; the later schemas use IsTypedBy. Each relation overwrites
				// a, so the result comes from the last typing relation in iteration order.
				if (product instanceof IfcProduct.Ifc2x3) {
					final IfcProduct.Ifc2x3 product2x3 = (IfcProduct.Ifc2x3)product;
					if (product2x3.getIsDefinedBy_Inverse() != null) {
						for (final IfcRelDefines rd : product2x3.getIsDefinedBy_Inverse()) {
							if (rd instanceof IfcRelDefinesByType) {
								a = materialAppearance(((IfcRelDefinesByType) rd).getRelatingType());
							}
						}
					}
				} else if (product instanceof IfcProduct.Ifc4) {
					final IfcProduct.Ifc4 product4 = (IfcProduct.Ifc4)product;
					if (product4.getIsTypedBy_Inverse() != null) {
						for (final IfcRelDefinesByType rd : product4.getIsTypedBy_Inverse()) {
							a = materialAppearance(rd.getRelatingType());
						}
					}
				} else if (product instanceof IfcProduct.Ifc4x1) {
					final IfcProduct.Ifc4x1 product4x1 = (IfcProduct.Ifc4x1)product;
					if (product4x1.getIsTypedBy_Inverse() != null) {
						for (final IfcRelDefinesByType rd : product4x1.getIsTypedBy_Inverse()) {
							a = materialAppearance(rd.getRelatingType());
						}
					}
				} else if (product instanceof IfcProduct.Ifc4x2) {
					final IfcProduct.Ifc4x2 product4x2 = (IfcProduct.Ifc4x2)product;
					if (product4x2.getIsTypedBy_Inverse() != null) {
						for (final IfcRelDefinesByType rd : product4x2.getIsTypedBy_Inverse()) {
							a = materialAppearance(rd.getRelatingType());
						}
					}
				} else {
					// Only reached when neither an item style nor a product material was found.
					throw new IllegalArgumentException(
							"Scheme not supported: " + product.getClass().getName());
				}
				applyPriority(a, 3);
			}
		
			// if no material - check the layer assignments of the item
			// and of the representation (IfcPresentationLayerWithStyle)
		
			if (a == null && item != null) {
				// Layers on the item are checked before layers on the whole representation.
				a = itemLayerAppearance(item);
				applyPriority(a, 4);
			}
			if (a == null) {
				// representationShape must be non-null once the search gets this far, because
				// layerAppearance dereferences it.
				a = layerAppearance(representationShape);
				applyPriority(a, 5);
			}

			if (a == null) {
				// standard color by class
				a = defaultAppearance(product);
				// defaultAppearance always builds a new Appearance, so a is non-null after this
				// step.
				applyPriority(a, 6);
			}
		}
		// Spaces and curtain walls always take their class colour, replacing whatever was found
		// above; this new Appearance gets no applyPriority call.
		if (IfcSpace.class.isInstance(product) || IfcCurtainWall.class.isInstance(product)) {
			a = defaultAppearance(product);
		}

		if (IfcSpace.class.isInstance(product) ||
				IfcCurtainWall.class.isInstance(product) ||
				IfcWindow.class.isInstance(product) ) {
			// a is non-null here on every path. This fixed alpha of 0.6 replaces any alpha set
			// from a rendering transparency, so a window keeps its resolved colour but becomes 60
			// percent opaque.
			a.setAlpha(.6f);
		}
		
		// Never null; failures surface as exceptions instead.
		return a;
	}

	// .........................................................................
	private static void applyPriority(Appearance a, int priority) { 
		if (a != null) {
			a.setPriority(priority);
		}
	}

	// .........................................................................
	/**
	 * Create default appearance;
	 * 
	 * @param product IfcProduct
	 * @return Appearancedata
	 */
	private static Appearance defaultAppearance(final IfcProduct product) {
		// Uses the runtime class of the product, so the lookup walks that class's interfaces and
		// superclasses for the nearest entry.
		final Color color = standardColors.colorFor(product.getClass());

		return new Appearance(color);
	}

	// .........................................................................
	/**
	 * Get Appearance via IfcMaterial
	 *
	 * @param o IfcObjectDefinition
	 * @return Appearancedata
	 */
	private static Appearance materialAppearance(final IfcObjectDefinition o) {
		Appearance a = null;
		// Only the first IfcRelAssociatesMaterial is looked at. If its material is not a single
		// IfcMaterial, the loop still stops there and the result is null.
		if (o.getHasAssociations_Inverse() != null) {
			for (IfcRelAssociates ra : o.getHasAssociations_Inverse()) {
				if (ra instanceof IfcRelAssociatesMaterial) {
					IfcRelAssociatesMaterial rm = ((IfcRelAssociatesMaterial) ra);
					if (rm.getRelatingMaterial() instanceof IfcMaterial) {
						IfcMaterial im = (IfcMaterial) rm.getRelatingMaterial();
						if (im.getHasRepresentation_Inverse() != null) {
							for (IfcMaterialDefinitionRepresentation mr : im.getHasRepresentation_Inverse()) {
								if (mr.getRepresentations() != null) {
									for (IfcRepresentation r : mr.getRepresentations()) {
										if (r instanceof IfcStyledRepresentation) {
											// Each item goes to styledItemAppearance, which throws
											// IllegalArgumentException for any item that is not
											// one of the four schema variants of IfcStyledItem.
											// The first item yielding an appearance wins.
											for (IfcRepresentationItem item : r.getItems()) {
												a = styledItemAppearance(item);
												if (a != null)
													break;
											}
											// only the first styled representation is used
											break;
										}
									}
								}
								// only the first material representation is used
								break;
							}
						}
					}
					// only the first material association is used
					break;
				}
			}
		}
		return a;
	}

	// .........................................................................
	/**
	 * Get Appearance and StyledItem
	 * 
	 * @param styledItem IfcStyledItem
	 * @return Appearancedata
	 * @throws IllegalArgumentException if the schema is not supported
	 */
	private static Appearance styledItemAppearance(final IfcRepresentationItem styledItem) {
		Appearance a = null;
		// In Ifc2x3 the styles are presentation style assignments, so the first assignment's inner
		// style set is searched. In the later schemas the first entry may be an assignment or a
		// style itself, and styleSelectAppearance handles both.
		if (styledItem instanceof IfcStyledItem.Ifc2x3) {
			final IfcStyledItem.Ifc2x3 s = (IfcStyledItem.Ifc2x3) styledItem;
			a = styleSetAppearance(s.getStyles().iterator().next().getStyles());
		} else if (styledItem instanceof IfcStyledItem.Ifc4) {
				final IfcStyledItem.Ifc4 s = (IfcStyledItem.Ifc4) styledItem;
				a = styleSelectAppearance(s.getStyles().iterator().next());
		} else if (styledItem instanceof IfcStyledItem.Ifc4x1) {
			final IfcStyledItem.Ifc4x1 s = (IfcStyledItem.Ifc4x1) styledItem;
			a = styleSelectAppearance(s.getStyles().iterator().next());
		} else if (styledItem instanceof IfcStyledItem.Ifc4x2) {
			final IfcStyledItem.Ifc4x2 s = (IfcStyledItem.Ifc4x2) styledItem;
			a = styleSelectAppearance(s.getStyles().iterator().next());
		} else {
			throw new IllegalArgumentException(
					"Scheme not supported: " + styledItem.getClass().getName());
		}
		return a;
	}

	// =========================================================================
	// Layers 
	
	// .........................................................................
	private static Appearance layerAppearance(IfcRepresentation r) {
		Appearance a = null;
		// Returns the appearance of the first layer assignment that yields one; a null inverse set
		// means no layers and gives null.
		if (r.getLayerAssignments_Inverse() != null) {
			for (IfcPresentationLayerAssignment rl: r.getLayerAssignments_Inverse()){
				a = layerAssignmentAppearance(rl);
				if (a != null)
					break;
			}
		}
		return a;
	}

	// .........................................................................
	private static Appearance itemLayerAppearance(IfcRepresentationItem ri) {
		Appearance a = null;
		Iterable<IfcPresentationLayerAssignment> assignments = null;

		// The inverse layer accessor differs between Ifc2x3 and the later schemas, so each variant
		// is cast separately; any other item type throws.
		if (ri instanceof IfcRepresentationItem.Ifc2x3) {
			IfcRepresentationItem.Ifc2x3 ri2 = (IfcRepresentationItem.Ifc2x3)ri;
			assignments = ri2.getLayerAssignments_Inverse();
		} else if (ri instanceof IfcRepresentationItem.Ifc4) {
			IfcRepresentationItem.Ifc4 ri2 = (IfcRepresentationItem.Ifc4)ri;
			assignments = ri2.getLayerAssignment_Inverse();
		} else if (ri instanceof IfcRepresentationItem.Ifc4x1) {
			IfcRepresentationItem.Ifc4x1 ri2 = (IfcRepresentationItem.Ifc4x1)ri;
			assignments = ri2.getLayerAssignment_Inverse();

		} else if (ri instanceof IfcRepresentationItem.Ifc4x2) {
			IfcRepresentationItem.Ifc4x2 ri2 = (IfcRepresentationItem.Ifc4x2)ri;
			assignments = ri2.getLayerAssignment_Inverse();
		} else {
			throw new IllegalArgumentException(
					"Scheme not supported: " + ri.getClass().getName());
		}
		// A null assignment set means the item has no layers, and the method returns null.
		if (assignments != null)
			for (IfcPresentationLayerAssignment rl: assignments) {
				a = layerAssignmentAppearance(rl);
				if (a != null) 
					break;
			}
		return a;
	}

	// .........................................................................
	private static Appearance layerAssignmentAppearance(IfcPresentationLayerAssignment rl) {
		Appearance a = null;
		// Layers of any other type, such as plain layers without style, give null so the search
		// moves on to the next layer.
		if (rl instanceof IfcPresentationLayerWithStyle.Ifc2x3) {
			IfcPresentationLayerWithStyle.Ifc2x3 pl = (IfcPresentationLayerWithStyle.Ifc2x3)rl;
			a = styleSetAppearance(pl.getLayerStyles());
		}
		else if (rl instanceof IfcPresentationLayerWithStyle.Ifc4) {
			IfcPresentationLayerWithStyle.Ifc4 pl = (IfcPresentationLayerWithStyle.Ifc4)rl;
			a = presentationStyleAppearance(pl.getLayerStyles());
		}
		else if (rl instanceof IfcPresentationLayerWithStyle.Ifc4x1) {
			IfcPresentationLayerWithStyle.Ifc4x1 pl = (IfcPresentationLayerWithStyle.Ifc4x1)rl;
			a = presentationStyleAppearance(pl.getLayerStyles());
		}
		else if (rl instanceof IfcPresentationLayerWithStyle.Ifc4x2) {
			IfcPresentationLayerWithStyle.Ifc4x2 pl = (IfcPresentationLayerWithStyle.Ifc4x2)rl;
			a = presentationStyleAppearance(pl.getLayerStyles());
		}
		return a;
	}

	// =========================================================================
	// Styles: 

	
	// .........................................................................
	private static Appearance styleSelectAppearance(IfcStyleAssignmentSelect styleSelect) {
		Appearance a = null;
		// Only surface styles produce an appearance; any other kind of presentation style leaves
		// the result null.
		if (styleSelect instanceof IfcPresentationStyleAssignment) {
			final IfcPresentationStyleAssignment sa = (IfcPresentationStyleAssignment)styleSelect;
			a = styleSetAppearance(sa.getStyles());
		}
		else if (styleSelect instanceof IfcPresentationStyle) {
			if (styleSelect instanceof IfcSurfaceStyle) {
				final IfcSurfaceStyle sa = (IfcSurfaceStyle) styleSelect;
				a = surfaceStyleAppearance(sa);
			}
		}
		return a;
	}

	// .........................................................................
	private static Appearance styleSetAppearance(final SET<? extends IfcPresentationStyleSelect> styles) {
		Appearance a = null;
		// Stops at the first IfcSurfaceStyle, so later entries are ignored; a set with no surface
		// style gives null.
		for (final IfcPresentationStyleSelect s: styles) {
			if (s instanceof IfcSurfaceStyle) {
				final IfcSurfaceStyle sa = (IfcSurfaceStyle)s;
				a = surfaceStyleAppearance(sa);
				break;
			}
		}
		return a;
	}

	// .........................................................................
	private static Appearance presentationStyleAppearance(final SET<? extends IfcPresentationStyle> styles) {
		Appearance a = null;
		// Same first-surface-style rule as styleSetAppearance, for sets typed as
		// IfcPresentationStyle.
		for (final IfcPresentationStyle s: styles){
			if (s instanceof IfcSurfaceStyle) {
				final IfcSurfaceStyle sa = (IfcSurfaceStyle)s;
				a = surfaceStyleAppearance(sa);
				break;
			}
		}
		return a;
	}

	// .........................................................................
	private static Appearance surfaceStyleAppearance(final IfcSurfaceStyle s) {
		Appearance a = null;
		// Only the first shading element produces a result (see the break below); elements of
		// other kinds are skipped. Rendering data is read only when that shading element is also
		// an IfcSurfaceStyleRendering.
		for (final IfcSurfaceStyleElementSelect sse: s.getStyles()) {
			if (sse instanceof IfcSurfaceStyleShading) {
				final IfcSurfaceStyleShading ss = (IfcSurfaceStyleShading)sse;
				final IfcColour surfaceColour = ss.getSurfaceColour();
				// Starting at zero means an unrecognised colour type, or a predefined name not
				// listed below, gives black.
				float r=0, b=0, g=0;
				if (surfaceColour instanceof IfcColourRgb) {
					final IfcColourRgb rgba = (IfcColourRgb)surfaceColour;
					// The ratios go straight into the float Color constructor, which accepts only
					// 0 to 1 and throws IllegalArgumentException outside that range.
					r = (float)rgba.getRed().getValue();
					g = (float)rgba.getGreen().getValue();
					b = (float)rgba.getBlue().getValue();
				}
				else if (surfaceColour instanceof IfcDraughtingPreDefinedColour   ) {
					final IfcDraughtingPreDefinedColour pdc = (IfcDraughtingPreDefinedColour)surfaceColour;
					if (pdc.getName() != null) {
						// Names are compared exactly and case-sensitively; for example, "Red"
						// matches nothing and stays black.
						final String pdcs = pdc.getName().getDecodedValue();
						if (pdcs.equals("black")) {
							r = 0; g = 0; b = 0; 
						} else if (pdcs.equals("red")){
							r = 1; g = 0; b = 0; 
						} else if (pdcs.equals("green")){
							r = 0; g = 1; b = 0; 
						} else if (pdcs.equals("blue")){
							r = 0; g = 0; b = 1; 
						} else if (pdcs.equals("yellow")){
							r = 1; g = 1; b = 0; 
						} else if (pdcs.equals("magenta")){
							r = 1; g = 0; b = 1; 
						} else if (pdcs.equals("cyan")){
							r = 0; g = 1; b = 1; 
						} else if (pdcs.equals("white")){
							r = 1; g = 1; b = 1; 
						}
					}
				}
				// Default colour if not defined.
				Color color = new Color(r, g, b, 1);
				// The base appearance from the surface colour; the rendering values below refine
				// this same object.
				a = new Appearance(color);
				
				if (sse instanceof IfcSurfaceStyleRendering) {
					final IfcSurfaceStyleRendering ssr = (IfcSurfaceStyleRendering)sse;
					if(ssr.getDiffuseColour() != null) {	
						IfcColourOrFactor diffuseColour = ssr.getDiffuseColour();
						// A diffuse value that is neither an RGB colour nor a ratio leaves these
						// at zero, giving a black diffuse colour.
						int red = 0;
						int green = 0;
						int blue = 0;
						if(diffuseColour instanceof IfcColourRgb) {
							IfcColourRgb rgb = (IfcColourRgb) diffuseColour;
							// Like the surface colour, the diffuse RGB is given as normalised ratios,
							// scaled here to 0 to 255: 0.8 becomes 204.
							red = Math.round((float)rgb.getRed().getValue() * 255);
							green = Math.round((float)rgb.getGreen().getValue() * 255);
							blue = Math.round((float)rgb.getBlue().getValue() * 255);
						}
						else if(diffuseColour instanceof IfcNormalisedRatioMeasure) {
							// diffuse colour as a factor of the surface colour
							float multiplication = (float)((IfcNormalisedRatioMeasure)diffuseColour).getValue();
							// color's components are already 0 to 255, and the cast truncates. For
							// a surface red of 0.8, stored as 204, a factor of 0.5 gives 102.
							red = (int)((float)color.getRed() * multiplication);
							green = (int)((float)color.getGreen() * multiplication);
							blue = (int)((float)color.getBlue() * multiplication);
						}
						
						// The int Color constructor needs 0 to 255 per channel, which holds when
						// the ratios above are within 0 to 1.
						Color matDiffuse = new Color(red, green, blue, 255);
						a.setDiffuseColor(matDiffuse);
					}
					
					// IFC transparency runs from 0 (opaque) to 1 (invisible), so 0.25 gives alpha
					// 0.75; getAppearance may later replace this value for some classes.
					if (ssr.getTransparency() != null)
						a.setAlpha(1 - (float)ssr.getTransparency().getValue());
					if(ssr.getSpecularHighlight() != null) {
						float shininess = 1;
						if(ssr.getSpecularHighlight() instanceof IfcSpecularExponent) {
							// specular exponent is not evaluated, default shininess is used
						}
						else if(ssr.getSpecularHighlight() instanceof IfcSpecularRoughness) {
							IfcSpecularRoughness roughness =(IfcSpecularRoughness) ssr.getSpecularHighlight();
							// Smoothness (1 - roughness) is scaled to shininess from 0 to 128, with
							// a minimum of 1: roughness 0 gives 128, and roughness 1 gives 1.
							shininess = (float)(1 - roughness.getValue())*128;
							if(shininess <= 1) {
								shininess = 1;
							}
						}
						// Shininess is set only when a specular highlight is given; otherwise the
						// Appearance keeps whatever it starts with.
						a.setShininess(shininess);
					}
				}
				// Stops after the first shading element, whether or not it carried rendering data.
				break;
			}
		}
		return a;
	}
	
	// =========================================================================
	
	// .........................................................................
	/**
	 * Get color for class or default color, if neither the class nor its supertypes has one.
	 */
	public static Color getStandardColor(final Class<?> clazz) {
		// Same hierarchy search that defaultAppearance uses, so it shows which colour a class
		// without a style would get.
		return standardColors.colorFor(clazz);
	}

	/**
	 * Get default color.
	 */
	public static Color getDefaultColor() {
		return standardColors.defaultColor;
	}

	/**
	 * Set default color for class and subclasses.
	 */
	public static void setStandardColor(final Class<?> clazz, final Color color) {
		// Changes the shared static map, so every later lookup in any caller sees it, including
		// subclasses and implementors without their own entry.
		standardColors.put(clazz, color);
	}
	
	/**
	 * @return Map of standard colors, assigned by IFC class.
	 */
	public static HashMap<Class<?>, Color> getStandardColors() {
		// Returns the live shared map, not a copy: puts through it change later lookups, and its
		// get runs the hierarchy search with the default fallback.
		return standardColors;
	}

}
