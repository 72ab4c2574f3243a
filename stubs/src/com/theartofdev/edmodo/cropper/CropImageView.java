// Stand-in for the Android-Image-Cropper library (not served by a registry): the guideline setting (no crop view in this build).
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { ON }
}
