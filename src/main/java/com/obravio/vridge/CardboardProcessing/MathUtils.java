/*
 * Small helpers over 4x4 column-major float matrices as android.opengl.Matrix uses them: reading
 * rows of the rotation part, scaling in place, and writing a transposed rotation.
 */
package com.obravio.vridge.CardboardProcessing;

public class MathUtils
{
	
	
	/**
	 * Elements 2, 6 and 10 form the third row of the upper-left 3x3.
	 */
	public static float[] GetForwardVector(float[] matrix)
	{
		return new float[]{ matrix[2], matrix[6], matrix[10]};
	}
	
	public static float[] GetUpVector(float[] matrix)
	{
		return new float[]{ matrix[1], matrix[5], matrix[9]};
	}
	
	
	public static void Scale(float[] array, float val)
	{
		for( int i=0; i<array.length; ++i )
			array[i] *= val;
	}
	
	/**
	 * Writes only the 3x3 rotation of dest, so the caller must preset the rest, as drawPlane does
	 * with identity.
	 */
	public static void RotateToward(float[] dest, float[] viewMatrix)
	{
		// Copies the transposed rotation part of the view matrix
		dest[0] = viewMatrix[0]; dest[1] = viewMatrix[4]; dest[2] = viewMatrix[8];
		dest[4] = viewMatrix[1]; dest[5] = viewMatrix[5]; dest[6] = viewMatrix[9];
		dest[8] = viewMatrix[2]; dest[9] = viewMatrix[6]; dest[10]= viewMatrix[10];
	}
	
	
}
