/*
 * Holds how a 3D model is placed: the model file name, a rotation triple and a uniform scale. save
 * and parse store and load that state as JSON through Gson. Both close their stream quietly and
 * rethrow the checked exception they catch as RuntimeException.
 */
package it.tgs.facesmash.bean;

import com.google.gson.Gson;

import it.tgs.library.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class GeometryValues {

	/**
	 * The name of the model file to be loaded
	 */
	private String modelName;

	/**
	 * The rotation values, along all three axes
	 */
	private float[] rotation;

	/**
	 * The scaling factor, applied to the model geometry
	 */
	private float scale;

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float[] getRotation() {
		return rotation;
	}

	public void setRotation(float rotationX, float rotationY, float rotationZ) {
		// Wraps the three angles in a new array in x, y, z order.
		setRotation(new float[] {rotationX, rotationY, rotationZ });
	}

	public void setRotation(float[] rotation) {
		// The array is kept by reference, so later changes made to it by the caller alter this
		// object.
		this.rotation = rotation;
	}

	@Override
	public String toString() {
		return "GeometryValues{" + "modelName='" + modelName + '\''
				+ ", rotation=" + Arrays.toString(rotation) + ", scale="
				+ scale + '}';
	}

	public void save(File into) {
		FileWriter fw = null;
		try {
			Gson json = new Gson();
			fw = new FileWriter(into);
			// Gson writes the fields by reflection. A failure inside toJson arrives as Gson's
			// unchecked JsonIOException rather than through the IOException catch.
			json.toJson(this, fw);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(fw);
		}
	}

	public static GeometryValues parse(File what) {
		FileReader fr = null;
		try {
			Gson json = new Gson();
			fr = new FileReader(what);
			// Gson returns null for an empty file. Fields missing from the JSON keep their Java
			// defaults, so rotation becomes null and scale 0.
			return json.fromJson(fr, GeometryValues.class);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(fr);
		}
	}
}
