/*
 * Builds one chip per service inside a FlowLayout and recolors each chip's dot as checks progress.
 * render rebuilds every view and replaces the service-to-chip map, so update and reset only reach
 * chips from the latest render. Before any render the map is empty and both calls do nothing.
 * update picks amber, green or red from the ServiceState, reset sets every dot to the faint text
 * color, and both change only the dot's GradientDrawable fill.
 */
package io.nekohasekai.sfa.obromex.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sfa.R;
import io.nekohasekai.sfa.obromex.Service;
import io.nekohasekai.sfa.obromex.ServiceState;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServiceCheckView {

	private final FlowLayout container;
	/**
	 * Replaced as a whole by render rather than mutated in place.
	 */
	private Map<Service, Chip> chips = Collections.emptyMap();

	public ServiceCheckView(FlowLayout container) {
		this.container = container;
	}

	public final void render(List<? extends Service> entries) {
		// Clears chips from an earlier render so repeated calls do not stack duplicate views.
		container.removeAllViews();
		Context context = container.getContext();
		// toPx multiplies dp by this density and truncates, so 10 dp at density 2.75 gives 27 px.
		float density = context.getResources().getDisplayMetrics().density;
		container.setHorizontalGapPx(toPx(density, 10f));
		container.setVerticalGapPx(toPx(density, 10f));
		int chipHeight = context.getResources().getDimensionPixelSize(R.dimen.obromex_services_chip_height);
		int dotSize = context.getResources().getDimensionPixelSize(R.dimen.obromex_services_dot_size);
		// LinkedHashMap keeps list order for reset; a service listed twice gets two chips, but the
		// map keeps only the second, so only that one is recolored.
		Map<Service, Chip> newChips = new LinkedHashMap<>();
		for (Service service : entries) {
			View dot = new View(context);
			dot.setBackground(context.getDrawable(R.drawable.obromex_service_dot));
			LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
			dotParams.setMarginEnd(toPx(density, 8f));
			dot.setLayoutParams(dotParams);
			TextView label = new TextView(context);
			label.setText(service.getLabel());
			// getDimension already returns pixels, so the unit is PX to avoid scaling the size a
			// second time.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx(context, R.dimen.obromex_services_chip_text_size));
			label.setTextColor(context.getColor(R.color.obromex_text_primary));
			LinearLayout chipRoot = new LinearLayout(context);
			chipRoot.setOrientation(LinearLayout.HORIZONTAL);
			chipRoot.setGravity(Gravity.CENTER_VERTICAL);
			// Chips are display-only, so focus and clicks are turned off.
			chipRoot.setFocusable(false);
			chipRoot.setFocusableInTouchMode(false);
			chipRoot.setClickable(false);
			chipRoot.setBackground(context.getDrawable(R.drawable.obromex_service_chip_bg));
			chipRoot.setPadding(toPx(density, 12f), 0, toPx(density, 12f), 0);
			chipRoot.addView(dot);
			chipRoot.addView(label);
			// Width wraps the dot and label, while height is fixed to the chip dimension.
			LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, chipHeight);
			chipRoot.setLayoutParams(rootParams);
			container.addView(chipRoot);
			newChips.put(service, new Chip(chipRoot, dot, label));
		}
		chips = newChips;
	}

	public final void reset() {
		for (Chip chip : chips.values()) {
			setState(chip, R.color.obromex_text_faint);
		}
	}

	public final void update(Service service, ServiceState state) {
		Chip chip = chips.get(service);
		// Services absent from the latest render are ignored.
		if (chip == null) return;
		int color;
		switch (state) {
			case Checking:
				color = R.color.obromex_amber;
				break;
			case Reachable:
				color = R.color.obromex_green;
				break;
			case Blocked:
				color = R.color.obromex_red;
				break;
			// Any state not listed above leaves the dot unchanged.
			default:
				return;
		}
		setState(chip, color);
	}

	private void setState(Chip chip, int colorRes) {
		Context context = chip.getDot().getContext();
		// mutate gives this dot its own drawable state, so recoloring one chip does not tint other
		// dots loaded from the same resource.
		Drawable background = chip.getDot().getBackground().mutate();
		// If the dot resource is not a GradientDrawable, the color change is skipped without
		// error.
		GradientDrawable gradient = background instanceof GradientDrawable ? (GradientDrawable) background : null;
		if (gradient != null) {
			gradient.setColor(context.getColor(colorRes));
		}
	}

	private static int toPx(float density, float dp) {
		// The cast truncates toward zero rather than rounding.
		return (int) (dp * density);
	}

	private static float textSizePx(Context context, int dimenRes) {
		return context.getResources().getDimension(dimenRes);
	}

	/**
	 * Holds the views built for one service; this class reads only the dot.
	 */
	public static final class Chip {
		private final LinearLayout root;
		private final View dot;
		private final TextView label;

		public Chip(LinearLayout root, View dot, TextView label) {
			this.root = root;
			this.dot = dot;
			this.label = label;
		}

		public final View getDot() {
			return dot;
		}

		public final TextView getLabel() {
			return label;
		}

		public final LinearLayout getRoot() {
			return root;
		}
	}
}
