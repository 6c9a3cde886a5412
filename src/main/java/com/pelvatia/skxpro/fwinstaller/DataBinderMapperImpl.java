/*
 * Turns an inflated layout root into the matching binding object, and maps binding tags back to
 * layout resource ids. getDataBinder converts a layout resource id to a small local number through
 * layoutIds. It then checks the root view's tag against the tag expected for that layout and
 * builds the binding. getLayoutId does the reverse lookup, from tag to resource id, through
 * LayoutIdLookup. The two tables list the same seven layouts, and each tag is "layout/" plus the
 * layout name plus "_0".
 */
package com.pelvatia.skxpro.fwinstaller;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.binding.ActivityAboutBindingImpl;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityMainBindingImpl;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityMsricCommandBindingImpl;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityUsbModeBindingImpl;
import com.pelvatia.skxpro.fwinstaller.binding.BottomMenuBinding;
import com.pelvatia.skxpro.fwinstaller.binding.DetailBinding;
import com.pelvatia.skxpro.fwinstaller.binding.TextBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Maps each layout resource id to a local case number from 1 to 7 for the switch in
   * getDataBinder. 0 is left unused because SparseIntArray.get returns 0 for a key that is absent.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(7);

  static {
    layoutIds.put(R.layout.activity_about, 1);
    layoutIds.put(R.layout.activity_main, 2);
    layoutIds.put(R.layout.activity_msric_command, 3);
    layoutIds.put(R.layout.activity_usb_mode, 4);
    layoutIds.put(R.layout.content_main, 5);
    layoutIds.put(R.layout.list_device_item_view, 6);
    layoutIds.put(R.layout.list_item_view, 7);
  }
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Lists one further mapper, the base adapters mapper of the data binding library, next to this
    // one.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.activity_main gives 2, while a layout not in the table gives 0, skips
    // the switch and yields null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag says which variant of the layout was inflated, so a view without one cannot be
      // matched and fails at once.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // A tag that names another layout or variant throws, rather than returning a binding of
          // the wrong type.
          if ("layout/activity_about_0".equals(tag)) {
            return new ActivityAboutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/activity_msric_command_0".equals(tag)) {
            return new ActivityMsricCommandBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_msric_command is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/activity_usb_mode_0".equals(tag)) {
            return new ActivityUsbModeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_usb_mode is invalid. Received: " + tag);
        }
        case  5: {
          // content_main is bound with BottomMenuBinding, and the two list item layouts below with
          // DetailBinding and TextBinding, so these class names do not follow the layout names.
          if ("layout/content_main_0".equals(tag)) {
            return new BottomMenuBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for content_main is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/list_device_item_view_0".equals(tag)) {
            return new DetailBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for list_device_item_view is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/list_item_view_0".equals(tag)) {
            return new TextBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_view is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array has no root to inspect, so null is returned before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag cannot be looked up, so it gives 0, the same value returned for a tag that is not
    // in the table.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIdLookup.layoutTags.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Kept in a nested class so the tag table is built only when getLayoutId first uses it, not when
   * the mapper class loads.
   */
  private static class LayoutIdLookup {

    static final HashMap<String, Integer> layoutTags = new HashMap<String, Integer>(7);

    static {
      layoutTags.put("layout/activity_about_0", R.layout.activity_about);
      layoutTags.put("layout/activity_main_0", R.layout.activity_main);
      layoutTags.put("layout/activity_msric_command_0", R.layout.activity_msric_command);
      layoutTags.put("layout/activity_usb_mode_0", R.layout.activity_usb_mode);
      layoutTags.put("layout/content_main_0", R.layout.content_main);
      layoutTags.put("layout/list_device_item_view_0", R.layout.list_device_item_view);
      layoutTags.put("layout/list_item_view_0", R.layout.list_item_view);
    }
  }
}
