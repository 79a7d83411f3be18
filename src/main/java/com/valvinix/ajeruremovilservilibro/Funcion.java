/*
 * Holds one static helper that pulls a field out of a ' | '-joined line, such as the ones
 * FormaCobro builds.
 */
package com.valvinix.ajeruremovilservilibro;

public class Funcion {
    // devuelve el campo número "fila" de una cadena separada por '|'
    public static String getFila(String cadena,  int fila){
        String valdev="";
        int puntos=0,puntos2=0;
        for(int i=0;i<cadena.length();i++){
            if(cadena.charAt(i)=='|'){
                puntos++;
                if(puntos==fila-1){
                    puntos2=i+1;
                }if (puntos==fila){
                    // Fields keep their spaces: field 2 of "3 | TAR | 500 | " is " TAR ". A field
                    // with no closing '|' gives "".
                    valdev=cadena.substring(puntos2,i);
                    return valdev;
                }
            }
        }
        return valdev;
    }
}
