package cclo.hanitu.world;

import cclo.hanitu.HanituInfo;

import java.util.Objects;

/**
 * Significant parameters for foods and toxicants
 *
 */
public class MoleculeConfig {

    /**
     * PLEASE NOTE THAT it could only be {@link MoleculeType#FOOD} or
     * {@link MoleculeType#TOXICANT}.
     */
    public MoleculeType type;

    /**
     * the ID (can be understood as the index starting from 0) of the molecule in
     * the corresponding storage in the world. Please note that the order of
     * molecule ID does not have to be continuous.
     */
    public int id;

    @HanituInfo.Description(value = "x", unit = "0.1mm")
    @HanituInfo.Tip("The location")
    public int x;

    @HanituInfo.Description(value = "y", unit = "0.1mm")
    @HanituInfo.Tip("The location")
    public int y;

    @HanituInfo.Tip("The count at each molecule source")
    public int count;

    /**
     * diffusion constant of the chemical.
     */
    @HanituInfo.Description(value = "diffuse", unit = "cm^2/sec")
    @HanituInfo.Tip("The diffusion constant of the food molecule")
    public double diffuse;

    @HanituInfo.Description(value = "concentration", unit = "mM/count")
    @HanituInfo.Tip("The concentration of the food molecule")
    public int concentration;

    @HanituInfo.Description(value = "delay time", unit = "second")
    @HanituInfo.Tip("The virtual worm simulation starts with a delay after the foods are placed in the assigned location.")
    public int delay;

    public MoleculeConfig() {
    }

    /**
     * Copies every field from molecule but takes the id from the argument, so the copy can be
     * renumbered.
     */
    public MoleculeConfig(int id, MoleculeConfig molecule) {
        this.id = id;
        this.x = molecule.x;
        this.y = molecule.y;
        this.type = molecule.type;
        this.count = molecule.count;
        this.diffuse = molecule.diffuse;
        this.concentration = molecule.concentration;
        this.delay = molecule.delay;
    }

    /**
     * Identity is type plus id only; location, count and the other values play no part. Two
     * sources sharing a type and id are equal and collide in sets and map keys.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 11 * hash + Objects.hashCode(this.type);
        hash = 11 * hash + this.id;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The exact class must match, so a subclass instance never equals a plain MoleculeConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MoleculeConfig other = (MoleculeConfig) obj;
        if (this.type != other.type) {
            return false;
        }
        return this.id == other.id;
    }

}
